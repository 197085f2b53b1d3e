// Stand-in for Firebase Firestore's FieldValue: arrayUnion() appends elements that are not already in the
// stored array; in-memory, see README.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FieldValue {
    /** The elements in store form (mapped when arrayUnion is called). */
    final List<Object> unionElements;

    private FieldValue(List<Object> unionElements) {
        this.unionElements = unionElements;
    }

    @NonNull
    public static FieldValue arrayUnion(@NonNull Object... elements) {
        List<Object> mapped = new ArrayList<>();
        for (Object element : elements) {
            if (element instanceof FieldValue) {
                throw new IllegalArgumentException("FieldValue.arrayUnion() cannot contain another FieldValue");
            }
            mapped.add(FirestoreMapper.toStore(element, "arrayUnion() element"));
        }
        return new FieldValue(Collections.unmodifiableList(mapped));
    }

    /** The stored value after this transform is applied to {@code current} (missing, null or not a list gives the elements). */
    Object applyTo(Object current) {
        List<Object> result = new ArrayList<>();
        if (current instanceof List) {
            for (Object o : (List<?>) current) {
                result.add(FirestoreMapper.copy(o));
            }
        }
        for (Object element : unionElements) {
            boolean present = false;
            for (Object existing : result) {
                if (FirestoreMapper.compare(existing, element) == 0) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                result.add(FirestoreMapper.copy(element));
            }
        }
        return result;
    }
}
