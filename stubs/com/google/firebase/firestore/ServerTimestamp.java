// Stand-in for Firebase Firestore's ServerTimestamp annotation: a null Date property is written as the
// current time; in-memory, see README. No PARAMETER target, so Kotlin puts it on the backing field.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface ServerTimestamp {
}
