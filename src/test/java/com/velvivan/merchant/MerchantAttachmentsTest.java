/*
 * Checks the MerchantAttachments present call end to end: each test launches a fresh MainActivity,
 * posts base64 content through the bridge, then inspects the reply, the intent the activity
 * started and the files left in the cache folder. A good call writes the decoded bytes into a
 * subfolder of merchant-feedback and opens them through the app's FileProvider. It uses
 * ACTION_VIEW, or a chooser when sharing or when no viewer resolves. A bad call replies with
 * success false and a message, and leaves no file and no started activity.
 */
package com.velvivan.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MerchantAttachmentsTest {

    /**
     * The smallest PDF text these tests need: a header line and an end marker.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes();
    private ActivityController<MainActivity> app;
    /**
     * present writes under this folder, one subfolder per call, as the folder count in the first
     * test shows.
     */
    private File cache;

    @Before
    public void start() {
        app = AppStart.launch();
        cache = new File(app.get().getCacheDir(), "merchant-feedback");
    }

    private JSONObject present(String mime, String base64, String more) throws Exception {
        // The JSON is built by concatenation, so more must be empty or start with a comma, and
        // mime and base64 must need no escaping.
        String options = "{\"mime\":\"" + mime + "\",\"base64\":\"" + base64 + "\"" + more + "}";
        return AppStart.post(app, "MerchantAttachments", "present", options);
    }

    private JSONObject present(String more) throws Exception {
        return present("application/pdf", Base64.encodeToString(PDF, Base64.NO_WRAP), more);
    }

    private Intent started() {
        return shadowOf(app.get()).getNextStartedActivity();
    }

    private void assertRejects(String message, JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        assertEquals(message, reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void viewOpensTheDecodedFileThroughTheFileProvider() throws Exception {
        // The leading "../" of the name comes back as "_", so the file stays inside its subfolder,
        // and the inner dot of report.v2 is kept.
        assertTrue(present(",\"name\":\"../report.v2.pdf\"").getBoolean("success"));
        Intent view = started();
        Uri uri = view.getData();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.velvivan.merchant.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/_report.v2.pdf"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the FileProvider URI resolves to the
        // written file with the original bytes.
        try (InputStream input = app.get().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(PDF, input.readAllBytes());
        }
        File[] folders = cache.listFiles();
        assertEquals(1, folders.length);
        assertTrue(new File(folders[0], "_report.v2.pdf").isFile());

        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertTrue(present("image/png", Base64.encodeToString(png, Base64.NO_WRAP), "").getBoolean("success"));
        // When no name is given, the file gets a default base name and its extension follows the
        // mime type.
        assertTrue(started().getData().getPath().endsWith("/附件.png"));
    }

    @Test
    public void shareStartsAChooserForTheFile() throws Exception {
        assertTrue(present(",\"share\":true").getBoolean("success"));
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velvivan.merchant.fileprovider", stream.getAuthority());
    }

    @Test
    public void withNoViewerTheFileFallsThroughToTheChooser() throws Exception {
        // checkActivities(true) makes startActivity fail when no activity resolves the intent.
        // With nothing registered even the chooser fails, so present rejects.
        shadowOf(app.get().getApplication()).checkActivities(true);
        assertRejects("系统无法分享此附件。", present(""));

        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        // Now only the chooser resolves and the view intent still does not, so present succeeds
        // only by falling through to the chooser.
        shadowOf(app.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        assertTrue(present("").getBoolean("success"));
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test
    public void rejectsWhatItCannotShow() throws Exception {
        String pdf = Base64.encodeToString(PDF, Base64.NO_WRAP);
        assertRejects("附件格式不受支持，或超过 5 MB。", present("text/plain", pdf, ""));
        // 6,990,512 base64 characters decode to 5,242,884 bytes and 6,990,508 decode to 5,242,881,
        // both over 5 MiB (5,242,880). The two lengths still get different messages, so each size
        // check is hit on its own.
        assertRejects("附件格式不受支持，或超过 5 MB。", present("image/jpeg", "A".repeat(6_990_512), ""));
        assertRejects("附件内容为空，或超过 5 MB。", present("image/jpeg", "A".repeat(6_990_508), ""));
        assertRejects("附件内容为空，或超过 5 MB。", present("image/jpeg", "", ""));
        // A single base64 character cannot be decoded, which reaches the third rejection message.
        assertRejects("暂时无法打开附件，请稍后重试。", present("image/jpeg", "A", ""));
        File[] left = cache.listFiles();
        // No rejected call may leave a file behind or start an activity.
        assertTrue(left == null || left.length == 0);
        assertEquals(null, started());
    }

    @Test
    public void presentPrunesCacheFoldersOlderThanOneDay() throws Exception {
        File old = new File(cache, "old");
        File recent = new File(cache, "recent");
        for (File folder : new File[] {old, recent}) {
            // The file is created before the folder times are set below, because adding a file
            // updates the folder's modified time.
            assertTrue(new File(folder, "a.pdf").getParentFile().mkdirs());
            assertTrue(new File(folder, "a.pdf").createNewFile());
        }
        long now = System.currentTimeMillis();
        // 25 and 23 hours fall on either side of the one-day cutoff, so only old is pruned.
        old.setLastModified(now - 25L * 60 * 60 * 1000);
        recent.setLastModified(now - 23L * 60 * 60 * 1000);
        assertTrue(present("").getBoolean("success"));
        assertFalse(old.exists());
        assertTrue(new File(recent, "a.pdf").exists());
        assertNotEquals(null, started());
    }
}
