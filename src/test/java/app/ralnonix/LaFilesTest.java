/*
 * Checks the LaFiles plugin as the page uses it. begin opens a staging folder, named by the
 * returned id, under the cache's la-outbox. append adds base64 chunks to a file of the given name
 * there, and finish opens a save picker or share sheet whose activity result settles the call.
 * abort and an age-based sweep run by begin remove staging folders. The last test drives the app's
 * web chrome client, which chooses the intent for a page's file input.
 */
package app.ralnonix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaFilesTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final Page page = new Page();
  /**
   * Staging area; each begun file lives at outbox/<id>/<name>, which is where the chunk and abort
   * tests look for it.
   */
  private final File outbox = new File(app.getCacheDir(), "la-outbox");

  private String begin(String name) throws Exception {
    // Returns the id that later append, finish and abort calls name.
    return page.call("LaFiles", "begin", "{name:'" + name + "',mime:'text/plain'}")
      .getJSONObject("data").getString("id");
  }

  private JSONObject append(String id, String text) throws Exception {
    // NO_WRAP keeps the base64 text on one line, so it stays a single string value in the call
    // arguments.
    String data = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    return page.call("LaFiles", "append", "{id:'" + id + "',data:'" + data + "'}");
  }

  /** Finishes the file; returns the call's id and the picker or sheet it opened. */
  private ShadowActivity.IntentForResult finish(String id, String more) throws Exception {
    // Posted rather than called because the answer comes only after the picker's result. The id is
    // kept in last so the test can read the answer later. run(0) lets the plugin start the picker
    // before the test fetches it.
    last = page.post("LaFiles", "finish", "{id:'" + id + "'" + more + "}");
    page.run(0);
    return shadowOf(page.activity).getNextStartedActivityForResult();
  }

  /**
   * Call id of the latest finish, read with page.answer once a result is delivered.
   */
  private String last;

  @Test
  public void saveWritesExactlyTheBytesSentToThePickedDocument() throws Exception {
    String id = begin("notes.txt");
    assertTrue(append(id, "Hello ").getBoolean("success"));
    assertTrue(append(id, "world").getBoolean("success"));
    // Save mode opens CREATE_DOCUMENT, using the begun name as the title and the begun mime type
    // as the type.
    ShadowActivity.IntentForResult pick = finish(id, ",mode:'save'");
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
    assertEquals("notes.txt", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("text/plain", pick.intent.getType());

    File doc = new File(app.getFilesDir(), "picked.txt");
    // Picking a file Uri lets the test read back what the plugin wrote; "Hello " and "world" must
    // arrive joined in the order they were sent.
    shadowOf(page.activity).receiveResult(pick.intent, Activity.RESULT_OK,
      new Intent().setData(Uri.fromFile(doc)));
    assertEquals("saved", page.answer(last).getJSONObject("data").getString("result"));
    assertEquals("Hello world", new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8));
    // After a save the staging folder is gone, leaving the outbox empty.
    assertEquals(0, outbox.list().length);
  }

  @Test
  public void aDocumentThatFailsOnCloseIsReportedAsNotSaved() throws Exception {
    String id = begin("notes.txt");
    append(id, "Hello");
    ShadowActivity.IntentForResult pick = finish(id, ",mode:'save'");
    Uri doc = Uri.parse("content://docs/2");
    // The registered stream accepts every write and only throws on close, so the call must fail on
    // a close error even though every byte was written.
    shadowOf(app.getContentResolver()).registerOutputStream(doc, new ByteArrayOutputStream() {
      @Override public void close() throws IOException { throw new IOException("disk full"); }
    });
    shadowOf(page.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
    assertFalse(page.answer(last).getBoolean("success"));
  }

  @Test
  public void aCancelledPickAnswersCancelled() throws Exception {
    String id = begin("notes.txt");
    // With no mode, finish still opens the picker; a cancel with null data answers cancelled
    // rather than an error.
    ShadowActivity.IntentForResult pick = finish(id, "");
    shadowOf(page.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
    assertEquals("cancelled", page.answer(last).getJSONObject("data").getString("result"));
  }

  @Test
  public void anUnknownIdAndABadChunkAreRejectedAndTheGoodChunksStay() throws Exception {
    // Ids that begin never returned are refused by both append and finish.
    assertFalse(append("nope", "x").getBoolean("success"));
    assertFalse(page.call("LaFiles", "finish", "{id:'nope'}").getBoolean("success"));
    String id = begin("a.txt");
    append(id, "kept");
    // A malformed chunk is refused without truncating the file: the earlier chunk's bytes stay as
    // they were.
    assertFalse(page.call("LaFiles", "append", "{id:'" + id + "',data:'QUJD='}").getBoolean("success"));
    assertEquals("kept", new String(Files.readAllBytes(new File(new File(outbox, id), "a.txt").toPath())));
  }

  @Test
  public void shareOpensTheSheetWithAReadableContentUri() throws Exception {
    String id = begin("report.txt");
    append(id, "shared bytes");
    // Share mode wraps an ACTION_SEND in a chooser titled by the call.
    ShadowActivity.IntentForResult sheet = finish(id, ",mode:'share',title:'Send'");
    assertEquals(Intent.ACTION_CHOOSER, sheet.intent.getAction());
    Intent send = sheet.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The receiving app can read the content Uri only with this grant.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("content", uri.getScheme());
    assertEquals("app.ralnonix.fileprovider", uri.getAuthority());
    // The Uri resolves through the app's file provider to the staged bytes.
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      assertEquals("shared bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    shadowOf(page.activity).receiveResult(sheet.intent, Activity.RESULT_OK, null);
    assertEquals("shared", page.answer(last).getJSONObject("data").getString("result"));
  }

  @Test
  public void abortDropsTheFile() throws Exception {
    String id = begin("a.txt");
    // begin creates the folder at once, before any chunk arrives.
    assertTrue(new File(outbox, id).isDirectory());
    assertTrue(page.call("LaFiles", "abort", "{id:'" + id + "'}").getBoolean("success"));
    assertFalse(new File(outbox, id).exists());
    // After abort the id is unknown, so finish fails just as it does for an id that was never
    // begun.
    assertFalse(page.call("LaFiles", "finish", "{id:'" + id + "'}").getBoolean("success"));
  }

  @Test
  public void beginSweepsIdleFoldersOlderThanADay() throws Exception {
    File old = new File(outbox, "old");
    File recent = new File(outbox, "recent");
    new File(old, "x").mkdirs();
    recent.mkdirs();
    // old is aged an hour past a day and recent an hour short of it. old also holds a file x, so
    // the test shows that a folder which is not empty is removed too.
    long day = 24L * 3600 * 1000;
    old.setLastModified(System.currentTimeMillis() - day - 3600_000);
    recent.setLastModified(System.currentTimeMillis() - day + 3600_000);
    File pending = new File(outbox, begin("a.txt"));
    // The begun folder is aged two days, yet it survives the sweep that the next begin runs, so
    // folders of begun files are spared whatever their age.
    pending.setLastModified(System.currentTimeMillis() - 2 * day);
    begin("b.txt");
    assertFalse(old.exists());
    assertTrue(recent.exists());
    assertTrue(pending.exists());
  }

  @Test
  public void fileNamesAreCleaned() throws Exception {
    StringBuilder longName = new StringBuilder();
    // 146 characters plus .txt make 150. The expected title keeps the last 116 plus .txt, 120 in
    // all, so a long name loses characters from its start and keeps its extension.
    for (int i = 0; i < 146; i++) longName.append('n');
    String[][] cases = {
      { "a/b:c?.txt", "a-b-c-.txt" },
      { "..", "life-archive-file" },
      { longName + ".txt", longName.substring(30) + ".txt" },
    };
    for (String[] c : cases) {
      ShadowActivity.IntentForResult pick = finish(begin(c[0]), "");
      assertEquals(c[1], pick.intent.getStringExtra(Intent.EXTRA_TITLE));
    }
  }

  /** A page's file input, as the web view describes it. */
  private static WebChromeClient.FileChooserParams input(boolean capture, String... accept) {
    // createIntent returns ACTION_PICK for the first accept type, so an ACTION_PICK seen below
    // means the client started the web view's own intent.
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return accept; }
      public boolean isCaptureEnabled() { return capture; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_PICK).setType(accept[0]); }
    };
  }

  @Test
  public void anExtensionAcceptOpensTheAnyFilePickerAndThePickReachesThePage() throws Exception {
    WebChromeClient chrome = shadowOf(page.web).getWebChromeClient();
    // One-slot array so the lambdas can store what the callback receives.
    Uri[][] got = new Uri[1][];
    assertTrue(chrome.onShowFileChooser(page.web, v -> got[0] = v, input(false, "image/png", ".pdf")));
    ShadowActivity.IntentForResult pick = shadowOf(page.activity).getNextStartedActivityForResult();
    // An accept list that holds an extension such as .pdf gets GET_CONTENT for any type.
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    assertEquals("*/*", pick.intent.getType());
    Uri doc = Uri.parse("content://docs/1");
    shadowOf(page.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
    // The picked Uri reaches the page as a one-element array.
    assertArrayEquals(new Uri[] { doc }, got[0]);

    // A MIME-only accept list keeps the web view's intent. So does a capture request, even when
    // its accept list is an extension.
    chrome.onShowFileChooser(page.web, v -> got[0] = v, input(false, "image/*"));
    assertEquals(Intent.ACTION_PICK, shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
    chrome.onShowFileChooser(page.web, v -> got[0] = v, input(true, ".jpg"));
    pick = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    shadowOf(page.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
    // A cancel passes null to the callback.
    assertNull(got[0]);
  }
}
