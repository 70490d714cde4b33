/*
 * Compares Integer indexes by the Long values at those positions in the array. Sorting a list of
 * indexes with it orders them by value and leaves the array itself unchanged; with values {5, 2},
 * index 1 sorts before index 0.
 */
package app.meeting;

import java.util.Comparator;

public final class LongIndexComparator implements Comparator {
  public final Long[] values;

  public LongIndexComparator(Long[] values) {
    this.values = values;
  }

  @Override
  public final int compare(Object first, Object second) {
    Integer firstIndex = (Integer)first;
    Integer secondIndex = (Integer)second;
    return Long.compare(this.values[firstIndex], this.values[secondIndex]);
  }
}
