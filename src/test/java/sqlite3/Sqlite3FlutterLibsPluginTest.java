/*
 * Checks the life cycle of the sqlite3_flutter_libs channel on one BinaryChannel. Detaching before
 * attaching, and detaching twice, must not throw. While attached, the channel exists but answers
 * open with notImplemented. Once detached, invokeMethod gives null, which means no handler remains
 * on the channel.
 */
package sqlite3;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import B7.FlutterPluginBinding;

import F7.BinaryChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Sqlite3FlutterLibsPluginTest {
    @Test
    public void attachedItAnswersDetachedTheChannelIsGone() {
        BinaryChannel engine = new BinaryChannel();
        FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine);
        Sqlite3FlutterLibsPlugin plugin = new Sqlite3FlutterLibsPlugin();
        plugin.onDetachedFromEngine(binding);

        plugin.onAttachedToEngine(binding);
        assertTrue(engine.invokeMethod("sqlite3_flutter_libs", "open", null).notImplemented);

        plugin.onDetachedFromEngine(binding);
        plugin.onDetachedFromEngine(binding);
        assertNull(engine.invokeMethod("sqlite3_flutter_libs", "open", null));
    }
}
