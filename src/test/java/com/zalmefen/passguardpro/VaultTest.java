package com.zalmefen.passguardpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.services.ShadowCardService;
import com.zalmefen.passguardpro.stubs.AndroidKeyStoreStub;
import com.zalmefen.passguardpro.utils.LicenseManager;
import com.zalmefen.passguardpro.utils.QRUtils;
import com.zalmefen.passguardpro.utils.VaultManager;

import dev.samstevens.totp.code.DefaultCodeGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The vault screen opened with MainActivity's extras for each category: items go in through its own dialogs and are read back from the rows its adapter binds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VaultTest {

    private static final String TOTP_SECRET = "JBSWY3DPEHPK3PXP";
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x50, 0x47, 0x53, 0x48, 0x44, 0x57};
    private static final byte[] REFUSED = {0x6A, (byte) 0x82};
    private static final String MISSED_BY_DETECTOR = "SPiPleIHWgnVGgfnqZtnZFAFzRFePBbOeBfhvO0woWxBixM/Qlg4iFOP+HDXSIkU33vkWWzAe/6I/33vDJ1Qe5se2zuPsaLUEOKAZg1kLzkjC7O/"
            + "DO9T4JU0SMvy3u4u7bxsAmwVp6VpodcK6J2zP+jRMKzohMU99uIMiCf2PU31yLU7wGCIWX8gvqyHlwE5x8ADVKnC2icph/r1hPc9p/p4j9VWPrV++aQFOw==";

    private final Context context = RuntimeEnvironment.getApplication();
    private VaultManager store;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        LaunchTest.forgetFileProviderRoots();
        new LicenseManager(context).saveLicense(System.currentTimeMillis() + 86_400_000L);
        store = new VaultManager(context);
    }

    /** Opens the vault as MainActivity.openVault does for a drawer entry; null opens the passwords. */
    private VaultActivity open(String category) {
        Intent intent = new Intent(context, VaultActivity.class).putExtra("USE_FAKE_VAULT", false);
        if (category != null) {
            intent.putExtra("TRIGGER_IMPORT", true).putExtra(category, true);
        }
        VaultActivity activity = Robolectric.buildActivity(VaultActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks the entry whose label starts with label in the latest list dialog. */
    private static void choose(String label) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().startsWith(label)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** The add button's menu entry. */
    private static void add(VaultActivity activity, String option) {
        activity.findViewById(R.id.fabAdd).performClick();
        idle();
        choose(option);
    }

    /** Types the (id, text) pairs into the latest dialog and presses its positive button. */
    private static void fill(Object... fields) {
        AlertDialog d = dialog();
        for (int i = 0; i < fields.length; i += 2) {
            ((TextView) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        confirm();
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The list row at position, after a layout pass. */
    private static View row(VaultActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvVault);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String totp(long millis) throws Exception {
        return new DefaultCodeGenerator().generate(TOTP_SECRET, millis / 30_000L);
    }

    @Test
    public void passwordItemIsAddedRevealedCopiedEditedRestoredAndDeleted() throws Exception {
        VaultActivity activity = open(null);
        add(activity, "Add Manually");
        fill(R.id.etTitle, "Mail", R.id.etUsername, "ann@example.org");
        assertEquals("Title and Password are required", toast());
        assertTrue(store.getItems().isEmpty());

        long before = System.currentTimeMillis();
        add(activity, "Add Manually");
        fill(R.id.etTitle, "Mail", R.id.etUsername, "ann@example.org", R.id.etPassword, "first-Pass1", R.id.etTotpSecret, TOTP_SECRET);
        View row = row(activity, 0);
        String code = text(row, R.id.tvTotpCode);
        assertTrue(code, code.equals(totp(before).replaceAll("(...)(...)", "$1 $2"))
                || code.equals(totp(System.currentTimeMillis()).replaceAll("(...)(...)", "$1 $2")));
        assertEquals("Mail", text(row, R.id.tvTitle));
        assertEquals("ann@example.org", text(row, R.id.tvUsername));
        assertEquals("********", text(row, R.id.tvPassword));
        row.performClick();
        // The TOTP refresh rebinds the row each second; the revealed password stays until tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row = row(activity, 0);
        assertEquals("first-Pass1", text(row, R.id.tvPassword));
        row.findViewById(R.id.ivCopy).performClick();
        assertEquals("first-Pass1", context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        String id = store.getItems().get(0).getId();
        row.findViewById(R.id.ivEdit).performClick();
        idle();
        fill(R.id.etPassword, "second-Pass2");
        assertEquals(1, store.getItems().size());
        assertEquals(id, store.getItems().get(0).getId());
        assertEquals("second-Pass2", store.getItems().get(0).getPassword());

        row(activity, 0).performLongClick();
        idle();
        choose("Version History");
        choose("v1");
        confirm();
        assertEquals("first-Pass1", store.getItems().get(0).getPassword());
        assertEquals("Version restored!", toast());

        row(activity, 0).findViewById(R.id.ivDelete).performClick();
        idle();
        confirm();
        assertTrue(store.getItems().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmpty).getVisibility());
    }

    /** Without the device keystore the vault refuses to open, where plain files would hold the passwords. */
    @Test
    public void vaultWithoutTheKeystoreRefusesToOpen() {
        Provider keystore = Security.getProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStore");
        try {
            assertThrows(IllegalStateException.class, () -> new VaultManager(context));
        } finally {
            Security.addProvider(keystore);
        }
    }

    /** Runs the QR image import on image and answers the PIN prompt with pin. */
    private static void importQr(VaultActivity activity, Uri image, String pin) {
        add(activity, "Scan QR Code");
        choose("Pick from Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        idle();
        fill(R.id.et_backup_password, pin);
    }

    @Test
    public void transferQrBringsTheItemBackOnlyWithItsPin() throws Exception {
        VaultActivity activity = open(null);
        add(activity, "Add Manually");
        fill(R.id.etTitle, "Bank", R.id.etUsername, "bob", R.id.etPassword, "pw-1234");
        row(activity, 0).findViewById(R.id.ivTransfer).performClick();
        idle();
        fill(R.id.et_backup_password, "");
        assertEquals("PIN is required for security", toast());
        row(activity, 0).findViewById(R.id.ivTransfer).performClick();
        idle();
        fill(R.id.et_backup_password, "2468");
        // The dialog's share button saves the QR to Downloads as a JPEG.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
        dialog().findViewById(R.id.btnShareQR).performClick();
        File jpg = new File(context.getCacheDir(), "transfer.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            out.write(saved.toByteArray());
        }

        importQr(activity, Uri.fromFile(jpg), "1357");
        assertEquals("Incorrect PIN or invalid data", toast());
        assertEquals(1, store.getItems().size());
        importQr(activity, Uri.fromFile(jpg), "2468");
        List<VaultItem> items = store.getItems();
        assertEquals(2, items.size());
        assertEquals("Bank", items.get(1).getTitle());
        assertEquals("bob", items.get(1).getUsername());
        assertEquals("pw-1234", items.get(1).getPassword());
        assertNotEquals(items.get(0).getId(), items.get(1).getId());

        // A transfer QR (the same item, PIN 2468) that the finder-pattern detector alone misses.
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            QRUtils.generateQRCode(MISSED_BY_DETECTOR, 800).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        importQr(activity, Uri.fromFile(jpg), "2468");
        assertEquals(3, store.getItems().size());
        assertEquals("pw-1234", store.getItems().get(2).getPassword());

        // "Open Camera" starts zxing's scanner screen, which the manifest must declare.
        add(activity, "Scan QR Code");
        choose("Open Camera");
        assertNotNull(context.getPackageManager().resolveActivity(shadowOf(activity).getNextStartedActivityForResult().intent, 0));
    }

    @Test
    public void contactNeedsNameAndPhoneAndDialsPrivately() {
        VaultActivity activity = open("IS_CONTACT");
        add(activity, "Add Shadow Contact");
        fill(R.id.et_contact_name, "ada");
        assertEquals("Name and Phone are required", toast());
        add(activity, "Add Shadow Contact");
        fill(R.id.et_contact_name, "ada Lovelace", R.id.et_contact_phone, "+15550100", R.id.et_contact_email, "ada@example.org");
        View row = row(activity, 0);
        assertEquals("ada Lovelace", text(row, R.id.tv_contact_name));
        assertEquals("+15550100", text(row, R.id.tv_contact_phone));
        assertEquals("A", text(row, R.id.tv_initial));
        assertEquals(4, store.getItems().get(0).getType());

        // An edit saves in place: the old entry becomes its version history.
        row.performClick();
        idle();
        fill(R.id.et_contact_phone, "+15550199");
        assertEquals("+15550100", store.getSnapshots(store.getItems().get(0).getId()).get(0).getUsername());
        row = row(activity, 0);
        row.findViewById(R.id.iv_call).performClick();
        idle();
        confirm();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550199", dial.getDataString());
    }

    @Test
    public void cardShowsMaskedNumberAndBrandAndSecureTapAnswersSelectFor30Seconds() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        VaultActivity activity = open("IS_CARD");
        add(activity, "Add Payment Card");
        fill(R.id.et_card_label, "Travel", R.id.et_card_number, "5500 0000 0000 0004", R.id.et_card_holder, "Jane Roe",
                R.id.et_card_expiry, "12/29", R.id.et_card_cvv, "123");
        View row = row(activity, 0);
        assertEquals("Travel", text(row, R.id.tv_card_label));
        assertEquals("**** **** **** 0004", text(row, R.id.tv_card_number_masked));
        assertEquals("MASTERCARD", text(row, R.id.tv_card_brand));
        assertEquals("JANE ROE", text(row, R.id.tv_card_holder));
        assertEquals("12/29", text(row, R.id.tv_card_expiry));

        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        ShadowCardService service = Robolectric.setupService(ShadowCardService.class);
        assertArrayEquals(REFUSED, service.processCommandApdu(SELECT, null));
        row.findViewById(R.id.btn_tap_to_pay).performClick();
        byte[] answer = service.processCommandApdu(SELECT, null);
        assertEquals("5500 0000 0000 0004\u0090\u0000", new String(answer, StandardCharsets.ISO_8859_1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Shadow-Wallet Locked.", toast());
        assertArrayEquals(REFUSED, service.processCommandApdu(SELECT, null));
    }

    @Test
    public void cardBrandComesFromTheNumberPrefixThenTheLabel() {
        VaultActivity activity = open("IS_CARD");
        add(activity, "Add Payment Card");
        fill(R.id.et_card_label, "Blank");
        assertEquals("Label and Number are required", toast());
        String[][] cards = {{"Blue", "4111 1111 1111 1111", "VISA"}, {"New", "2221-0000-0000-0009", "MASTERCARD"},
                {"Gold", "3782 822463 10005", "AMEX"}, {"Home", "6011 1111 1111 1117", "DISCOVER"},
                {"Trip", "3530 1113 3330 0000", "JCB"}, {"Club", "3056 9309 0259 04", "DINERS"},
                {"Local", "6070 1234 5678 9012", "RUPAY"}, {"My Amex", "9999", "AMEX"}, {"Gift", "9999 0000 1234", "CARD"}};
        for (String[] card : cards) {
            add(activity, "Add Payment Card");
            fill(R.id.et_card_label, card[0], R.id.et_card_number, card[1]);
        }
        for (int i = 0; i < cards.length; i++) {
            assertEquals(cards[i][0], cards[i][2], text(row(activity, i), R.id.tv_card_brand));
        }
        assertEquals("9999", text(row(activity, 7), R.id.tv_card_number_masked));
    }

    /** Runs an add-menu export; returns what it wrote to the Downloads entry it inserted. */
    private static byte[] download(VaultActivity activity, String option, String extension) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        int id = resolver.getInsertStatements().size();
        resolver.setNextDatabaseIdForInserts(id);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + (id + 1)), file);
        add(activity, option);
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals("Download", values.getAsString("relative_path"));
        assertTrue(values.getAsString("_display_name").endsWith(extension));
        assertEquals("File exported to Downloads", toast());
        return file.toByteArray();
    }

    /** The number of page objects in the report the PDF export writes. */
    private static int reportPages(VaultActivity activity) {
        String pdf = new String(download(activity, "Generate Finance Report (PDF)", ".pdf"), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        Matcher pages = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf);
        int count = 0;
        while (pages.find()) {
            count++;
        }
        return count;
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void transactionsShowTotalsInTheSetCurrencyAndExportAsCsvAndPdf() {
        context.getSharedPreferences("app_prefs", 0).edit().putString("currency_symbol", "€").commit();
        VaultActivity activity = open("IS_FINANCE");
        add(activity, "Add Transaction");
        dialog().findViewById(R.id.btn_income).performClick();
        fill(R.id.et_finance_title, "Salary", R.id.et_finance_amount, "1000", R.id.spinner_category, "Salary", R.id.spinner_account, "Main Bank");
        add(activity, "Add Transaction");
        fill(R.id.et_finance_title, "Rent", R.id.et_finance_amount, "300.5", R.id.spinner_category, "Rent", R.id.spinner_account, "Savings");
        add(activity, "Add Transaction");
        fill(R.id.et_finance_title, "Gift");
        assertEquals("Title and Amount are required", toast());

        View header = row(activity, 0);
        assertEquals("€ 699.50", text(header, R.id.tv_total_balance));
        assertEquals("€ 1000.00", text(header, R.id.tv_total_income));
        assertEquals("€ 300.50", text(header, R.id.tv_total_expense));
        View salary = row(activity, 1);
        assertEquals("Salary", text(salary, R.id.tv_finance_title));
        assertEquals("€ 1000", text(salary, R.id.tv_finance_amount));
        assertEquals("Salary | Main Bank", text(salary, R.id.tv_finance_subtitle));
        assertEquals("€ 300.5", text(row(activity, 2), R.id.tv_finance_amount));

        String date = text(salary, R.id.tv_finance_date);
        String csv = new String(download(activity, "Export Ledger (CSV)", ".csv"), StandardCharsets.UTF_8);
        assertEquals("\"Date\",\"Title\",\"Category\",\"Account\",\"Type\",\"Amount\"\r\n"
                + "\"" + date + "\",\"Salary\",\"Salary\",\"Main Bank\",\"Income\",\"€ 1000\"\r\n"
                + "\"" + date + "\",\"Rent\",\"Rent\",\"Savings\",\"Expense\",\"€ 300.5\"\r\n"
                + "\"\",\"Total Income\",\"\",\"\",\"\",\"€ 1000.00\"\r\n"
                + "\"\",\"Total Expense\",\"\",\"\",\"\",\"€ 300.50\"\r\n"
                + "\"\",\"Balance\",\"\",\"\",\"\",\"€ 699.50\"\r\n", csv);

        assertEquals(1, reportPages(activity));
        // 47 rows fill the first page: with 44 entries the 3 total rows start a second one.
        for (int i = 0; i < 42; i++) {
            store.saveItem(VaultItem.createTransaction("t" + i, "Fee " + i, "1", "Other", "Savings", false, "", null, 0L));
        }
        assertEquals(2, reportPages(activity));
    }
}
