/*
 * Reads sign images through the signs content provider. Each known file-name prefix must map to
 * its asset, compared byte for byte. Unknown prefixes, missing assets and an empty name must all
 * yield no stream.
 */
package by.dratalix.rules;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SignsProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The requested name becomes the last part of the provider's content URI.
     */
    private InputStream open(String name) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(
                Uri.parse("content://by.dratalix.rules.signsprovider/" + name));
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes whichever stream it is given after reading it whole, whether it came from the
        // provider or from the assets.
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    @Test
    public void namesMapToTheirAssetsAndUnknownOnesToNothing() throws IOException {
        String[][] cases = {
                {"sign-6.png", "signs/6.png"},
                {"small-1.png", "signs_mini/1.png"},
                {"op-1.png", "op/op.1.png"},
                {"mh-1.png", "h/1.png"},
                {"mv-1.png", "v/1.png"},
                {"lights-red.png", "lights/l-red.png"},
        };
        for (String[] c : cases) {
            InputStream in = open(c[0]);
            assertNotNull(c[0], in);
            // The requested name doubles as the assertion message, so a failure shows which
            // mapping broke.
            assertArrayEquals(c[0], read(context.getAssets().open(c[1])), read(in));
        }

        // An unknown prefix, a known prefix without its asset and no name give no stream.
        for (String name : Arrays.asList("foo-1.png", "sign-99.png", "")) {
            InputStream in = null;
            try {
                in = open(name);
            } catch (FileNotFoundException expected) {
                // ContentResolver may report the provider's null descriptor this way
            }
            // Both a null stream and a caught exception leave in as null, so either outcome
            // passes.
            assertNull(name, in);
        }
    }
}
