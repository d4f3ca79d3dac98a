// Build step: rewrites AARs built on the old support library (android.support.*) to androidx, in place.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

/**
 * The temporary output sits beside the AAR, so the rename below stays in one directory; every
 * argument reuses the same temporary name, which works because each output is renamed over its AAR
 * before the next argument is processed.
 */
public class Jetify {
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        for (String name : args) {
            File aar = new File(name), out = new File(aar.getParentFile(), "jetified.tmp");
            processor.transform2(Collections.singleton(new FileMapping(aar, out)), false, true);
            // When the processor left no output file the AAR is kept unchanged; a failed rename
            // stops the whole run, naming the AAR.
            if (out.exists() && !out.renameTo(aar)) throw new IllegalStateException(name);
        }
    }
}
