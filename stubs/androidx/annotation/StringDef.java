// Stand-in for androidx.annotation.StringDef (AndroidX annotations are not served here).
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a String element as taking only the listed constants. */
@Retention(RetentionPolicy.SOURCE)
public @interface StringDef {
    String[] value() default {};
}
