// Stand-in for the Android support library's android.support.annotation.StringDef (not served here).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a String element as taking only the listed constants. */
@Retention(RetentionPolicy.SOURCE)
public @interface StringDef {
    String[] value() default {};
}
