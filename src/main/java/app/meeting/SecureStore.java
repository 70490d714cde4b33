/*
 * Keeps secret strings in a shared preferences-backed store, encrypted with an AES-GCM key held in
 * the Android keystore under a fixed alias. The first instance builds the static store on an I/O
 * scheduler and makes sure the key exists. storeSecret encrypts a value, Base64-encodes it and
 * writes it; readSecret reads it back, decodes it and decrypts it. Stored values are laid out as
 * the nonce followed by the ciphertext and GCM tag, which encrypt writes and decrypt expects. An
 * instance must be created before either static method runs, since both use the static store.
 */
package app.meeting;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.valrono.privline.PrivlineCheckDomain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import common.StoreHelpers;
import concurrency.TaskScheduler;
import coroutines.TaskContext;
import datastore.FileProducerAdapter;
import datastore.FileSource;
import datastore.LocalDataStore;
import datastore.MigrationInitializer;
import datastore.PreferencesSerializer;
import dispatch.SchedulerDispatcher;
import files.StoreFileProducer;
import jobs.SupervisorTask;
import lookup.KeyLookup;
import prefs.PrefKey;
import prefs.StoreWrapper;
import rxstore.ReactiveStore;
import schedulers.SchedulerPool;
import scopes.ContextScope;

// Stores strings encrypted with an AES-GCM key kept in the Android keystore.
public final class SecureStore {

    /**
     * Built by the first constructor call and shared by all later instances and by the static
     * methods.
     */
    public static ReactiveStore repository;
    /**
     * Fallback result for a failed write, so a store error resolves instead of being thrown out of
     * storeSecret.
     */
    public static final EmptyPreferences EMPTY_PREFS = new EmptyPreferences();

    public SecureStore(PrivlineCheckDomain activity) {
        // Once the store exists, later instances skip all setup, including the key check.
        if (repository == null) {
            StoreHelpers.checkParameter(activity, "context");

            TaskScheduler ioScope = SchedulerPool.io;
            StoreHelpers.checkExpression(ioScope, "io(...)");
            ArrayList produceMigrations = new ArrayList();
            SchedulerDispatcher dispatcher = new SchedulerDispatcher(ioScope);
            SupervisorTask supervisor = new SupervisorTask(null);
            TaskContext context = StoreHelpers.combine(dispatcher, supervisor);
            // Adds a supervisor only when the combined context does not already carry one.
            if (context.get(SupervisorTask.KEY) == null) {
                context = context.plus(new SupervisorTask(null));
            }
            ContextScope scope = new ContextScope(context);
            StoreFileProducer fileProducer = new StoreFileProducer(activity, "privline");
            FileSource fileSource = new FileSource(new FileProducerAdapter(1, fileProducer));
            PreferencesSerializer serializer = new PreferencesSerializer();
            List initializers = StoreHelpers.listOf(new MigrationInitializer(produceMigrations, null));
            // No migrations are registered, because the list given to the initializer is empty.
            LocalDataStore dataStore = new LocalDataStore(fileSource, initializers, serializer, scope);

            StoreWrapper wrapper = new StoreWrapper(dataStore);
            StoreWrapper outerWrapper = new StoreWrapper(wrapper);

            repository = new ReactiveStore(outerWrapper, scope);
            try {
                // Creates a key only when the alias is absent, so an existing key is reused rather
                // than replaced.
                if (loadKey() == null)
                {
                    generateKey();
                }
            } catch (InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchAlgorithmException | KeyStoreException
                     | CertificateException | java.io.IOException | java.security.UnrecoverableKeyException e) {
                // Key errors are printed and swallowed; the store is already assigned by this
                // point, so construction still completes.
                e.printStackTrace();
            }
        }
    }

    public static SecretKey generateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        final String KEY_ALIAS = "privlinesecret";
        KeyGenerator keyGenerator = KeyGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key can only encrypt and decrypt, uses GCM with no padding, and needs no user
        // authentication.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        // Requiring randomized encryption makes the keystore reject nonces chosen by the caller,
        // which is why encrypt lets the cipher generate one.
        KeyGenParameterSpec keyGenParameterSpec = builder
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build();
        keyGenerator.init(keyGenParameterSpec);
        return keyGenerator.generateKey();
    }

    public static byte[] decrypt(byte[] buffer) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decrypted = null;
        final String CIPHER = "AES/GCM/NoPadding";
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The first 12 bytes hold the GCM nonce.
        byte[] nonce = Arrays.copyOfRange(buffer, 0, 12);
        // Everything after the nonce is ciphertext followed by the 16-byte tag; a buffer shorter
        // than 12 bytes makes this copy throw IllegalArgumentException.
        byte[] cipherText = Arrays
                .copyOfRange(buffer, 12, buffer.length);
        // Tag length in bits, which is 16 bytes; it must match the length used when encrypting.
        final int TAG_SIZE = 128;

        Key key = loadKey();
        // Decryption checks the tag, so altered data or a different key raises
        // AEADBadTagException, which is a BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_SIZE, nonce));
        decrypted = cipher.doFinal(cipherText);

        return decrypted;
    }

    public static byte[] encrypt(byte[] buffer) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        final String CIPHER = "AES/GCM/NoPadding";
        Cipher cipher = Cipher.getInstance(CIPHER);

        Key key = loadKey();
        // No nonce is supplied, so the keystore generates a fresh random one for this call.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] nonce = cipher.getIV();
        byte[] cipherText = cipher.doFinal(buffer);

        // Example: a 5-byte input gives a 12-byte nonce plus 21 bytes of ciphertext and tag, 33
        // bytes in all.
        byte[] result = new byte[nonce.length + cipherText.length];
        System.arraycopy(nonce, 0, result, 0, nonce.length);
        System.arraycopy(cipherText, 0, result, nonce.length, cipherText.length);

        return result;
    }

    public static SecretKey loadKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        final String STORE = "AndroidKeyStore";
        KeyStore keyStore = KeyStore.getInstance(STORE);
        // The Android keystore must be loaded, here with null, before any key can be read from it.
        keyStore.load(null);
        final String KEY_ALIAS = "privlinesecret";
        // Null when no key exists under the alias.
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        return key;
    }

    public static String readSecret(String key) {
        String secretString = "";
        String encryptedSecret = "";
        try {
            PrefKey prefKey = StoreHelpers.stringKey(key);
            // Takes the first snapshot the store emits, maps it through the key lookup, and blocks
            // the caller until that value arrives; an empty stream gives the empty string.
            encryptedSecret = (String) repository.data().asStream().map(
                    new KeyLookup(prefKey)
            ).firstOrDefault("").blockingGet();

            // An empty or missing entry skips decryption and returns the empty string.
            if (!encryptedSecret.equals("")) {
                byte[] array = Base64.getDecoder().decode(encryptedSecret);
                byte[] result = decrypt(array);
                secretString = new String(result, StandardCharsets.UTF_8);
            }
        } catch (InvalidAlgorithmParameterException | UnrecoverableKeyException | NoSuchPaddingException
                | IllegalBlockSizeException | CertificateException | NoSuchAlgorithmException
                | KeyStoreException | java.io.IOException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // Empty when the key is unset or when any checked crypto or store error occurred; callers
        // cannot tell these cases apart.
        return secretString;
    }

    public static void storeSecret(String key, String password) {
        // UTF-8 is used on both sides, so readSecret returns the same text.
        byte[] array = password.getBytes(StandardCharsets.UTF_8);
        try {
            byte[] result = encrypt(array);
            // Example: the 33-byte result above becomes 44 Base64 characters.
            String base64 = Base64.getEncoder().encodeToString(result);
            PrefKey prefKey = StoreHelpers.stringKey(key);
            PreferenceUpdate update = new PreferenceUpdate(prefKey, base64);
            // Blocks until the update finishes; a failed update yields the empty snapshot instead
            // of an error.
            repository.updateAsync(update).onErrorReturn(EMPTY_PREFS).blockingGet();
        } catch (UnrecoverableKeyException | NoSuchPaddingException | IllegalBlockSizeException
                | CertificateException | NoSuchAlgorithmException | KeyStoreException
                | java.io.IOException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
    }
}
