/*
 * Forwards each file request to a StoreFileProducer, one call per request, so every produce builds
 * a new File for the same path.
 */
package datastore;

import java.io.File;

import files.StoreFileProducer;

/**
 * Hands on the file of a StoreFileProducer. kind names the producer's form; 1, the only one used,
 * is a StoreFileProducer.
 */
public final class FileProducerAdapter {
    private final StoreFileProducer producer;

    /**
     * kind is not kept; produce always asks the producer.
     */
    public FileProducerAdapter(int kind, StoreFileProducer producer) {
        this.producer = producer;
    }

    public File produce() {
        return producer.produce();
    }
}
