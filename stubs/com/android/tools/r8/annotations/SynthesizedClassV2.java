// Stand-in for R8's com.android.tools.r8.annotations.SynthesizedClassV2, the marker R8/D8 put on the
// classes they synthesize; no registry serves it on its own.
package com.android.tools.r8.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SynthesizedClassV2 {
    int kind();

    String versionHash();
}
