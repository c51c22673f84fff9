package collections;

import java.util.Arrays;
import java.util.List;

class ArraysUtilJVM {
    /** Returns a fixed-size list backed by the array itself, with no copy. */
    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
