// Host stand-in: stands in for the phone around the app (spec/host.md). It boots Robolectric (SDK 35, the app's
// manifest and resources) from main, sets up the other stand-ins, starts the launcher activity and then runs one
// command a line from stdin or --script FILE, printing the screen after each. Not a test (no surefire name).
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.print.sdk.PrinterInstance;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** An activity of the app on the stack, with who started it for which request code (-1: no result). */
    static class Page {
        ActivityController<? extends Activity> c;
        Page caller;
        int requestCode;
    }

    final List<Page> stack = new ArrayList<>();
    final List<String> outside = new ArrayList<>();
    Application app;
    ShadowApplication sapp;
    Resources res;
    int toastsSeen;
    String[] location; // --location LAT,LNG: the GPS fix given while time passes

    public static void main(String[] args) {
        System.setProperty("standin.host.args", String.join("\n", args));
        Result r = new JUnitCore().run(Host.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Map<String, String> opt = new HashMap<>();
        String[] args = System.getProperty("standin.host.args").split("\n");
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        app = RuntimeEnvironment.getApplication();
        sapp = shadowOf(app);
        res = app.getResources();

        File storage = opt.containsKey("storage") ? new File(opt.get("storage")) : Files.createTempDirectory("btlogger").toFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.out.println("storage: " + storage.getAbsolutePath());
        File files = new File(storage.getPath() + "-files"); // the app's private files, kept between runs as on a phone
        files.mkdirs();
        java.nio.file.Path own = app.getFilesDir().toPath();
        Files.delete(own);
        Files.createSymbolicLink(own, files.getAbsoluteFile().toPath());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (opt.containsKey("location")) location = opt.get("location").split(",");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        if (opt.containsKey("loggers")) {
            Logger.Load(new File(opt.get("loggers")));
            Logger.StartAll();
        }
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String p : opt.getOrDefault("printers", "").split(";")) {
            String[] nm = p.split("=");
            if (nm.length < 2) continue;
            String[] mo = nm[1].split(",");
            BluetoothDevice d = adapter.getRemoteDevice(mo[0].toUpperCase());
            shadowOf(d).setName(nm[0]);
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(d);
            if (mo.length < 2 || !mo[1].equals("off")) PrinterInstance.On.add(d.getAddress());
        }
        shadowOf(adapter).setBondedDevices(bonded);
        PrinterInstance.Output = new File(storage, "printer");
        if (opt.containsKey("server")) Server.start(new File(opt.get("server")));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (load(launcher) != null) start(launcher, -1);
        else System.out.println("note: launcher " + launcher.getComponent().getClassName() + " is not built yet; use start CLASS");
        settle();
        screen();

        BufferedReader in = new BufferedReader(opt.containsKey("script")
                ? new FileReader(opt.get("script")) : new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                command(line.split(" ", 3));
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
            settle();
            screen();
        }
    }

    void command(String[] a) throws Exception {
        Activity top = top();
        Dialog d = dialog();
        switch (a[0]) {
            case "screen":
                break;
            case "tap":
                find(a[1]).performClick();
                break;
            case "type":
                ((TextView) find(a[1])).setText(a.length > 2 ? a[2] : "");
                break;
            case "item": {
                AdapterView<?> v = (AdapterView<?>) find(a[1]);
                int n = Integer.parseInt(a[2]);
                if (v instanceof AbsSpinner) v.setSelection(n);
                else click(v, n);
                break;
            }
            case "press": { // a long press: on row N of a list (the row's own long-click listener), else on the view
                View v = find(a[1]);
                if (a.length > 2) v = row((AdapterView<?>) v, Integer.parseInt(a[2]));
                v.performLongClick();
                break;
            }
            case "dialog": {
                int b = Arrays.asList("positive", "negative", "neutral").indexOf(a[1]);
                if (b >= 0) ((android.app.AlertDialog) d).getButton(-1 - b).performClick();
                else click(((android.app.AlertDialog) d).getListView(), Integer.parseInt(a[1]));
                break;
            }
            case "back":
                if (d != null) d.onBackPressed();
                else for (int act : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                    top.dispatchKeyEvent(new KeyEvent(act, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                for (long t = 0; t < Double.parseDouble(a[1]) * 1000; t += 100) {
                    if (location != null && t % 1000 == 0) fix();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                    settle();
                }
                break;
            case "start": {
                String cls = a[1].startsWith(".") ? app.getPackageName() + a[1] : a[1];
                Intent i = new Intent().setClassName(app, cls);
                if (a.length > 2) for (String kv : a[2].split(" ")) {
                    String[] p = kv.split("=", 2);
                    i.putExtra(p[0], p.length > 1 ? p[1] : "");
                }
                start(i, -1);
                break;
            }
            case "shot": {
                View v = top.getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                v.draw(c);
                if (d != null) {
                    View w = d.getWindow().getDecorView();
                    c.translate((v.getWidth() - w.getWidth()) / 2f, (v.getHeight() - w.getHeight()) / 2f);
                    w.draw(c);
                }
                try (OutputStream o = new FileOutputStream(a[1])) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
                break;
            }
            default:
                System.out.println("unknown command; see README");
        }
    }

    /** The GPS gives the app's location listeners a fix at the --location position. */
    void fix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Double.parseDouble(location[0]));
        l.setLongitude(Double.parseDouble(location[1]));
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A fix is sent only with --location and only at each whole second of a wait, and never
        // while commands run; a phone's GPS would report on its own.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Row n of a list: its shown row view when there is one. */
    static View row(AdapterView<?> v, int n) {
        View row = v.getChildAt(n - v.getFirstVisiblePosition());
        return row != null ? row : v.getAdapter().getView(n, null, v);
    }

    /** Clicks row n of a list. */
    static void click(AdapterView<?> v, int n) {
        View row = row(v, n);
        if (row.hasOnClickListeners()) row.performClick(); // a row that takes its own taps, as a finger's would go
        else v.performItemClick(row, n, v.getItemIdAtPosition(n));
    }

    /** The view of that id name: in the open dialog, else in the current activity's window (sliding menu too). */
    View find(String name) {
        if (name.startsWith("#")) { // an EditText with no id: the Nth one that `screen` shows, dialog first
            List<View> edits = new ArrayList<>();
            unnamedEdits((dialog() != null ? dialog().getWindow() : top().getWindow()).getDecorView(), edits);
            return edits.get(Integer.parseInt(name.substring(1)) - 1);
        }
        int id = res.getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = res.getIdentifier(name, "id", "android");
        View v = null;
        if (dialog() != null) v = dialog().getWindow().getDecorView().findViewById(id);
        if (v == null) v = top().getWindow().getDecorView().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    static void unnamedEdits(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText && v.getId() == View.NO_ID) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) unnamedEdits(((ViewGroup) v).getChildAt(i), out);
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    /** The current activity's open dialog, the newest one. */
    Dialog dialog() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            Context c = all.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (all.get(i).isShowing() && c == top()) return all.get(i);
        }
        return null;
    }

    Class<?> load(Intent i) {
        try {
            return i.getComponent() == null ? null : Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Starts an activity of the app over the current one; anything else is printed and kept for the screen. */
    void start(Intent i, int requestCode) {
        Class<?> cls = load(i);
        if (cls == null) {
            outside.add(describe(i));
            return;
        }
        Page p = new Page();
        p.caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        p.requestCode = requestCode;
        if (p.caller != null) p.caller.c.pause();
        @SuppressWarnings("unchecked") Class<? extends Activity> ac = (Class<? extends Activity>) cls;
        p.c = Robolectric.buildActivity(ac, i);
        stack.add(p);
        p.c.setup();
        if (p.caller != null) p.caller.c.stop();
    }

    /** Runs the main looper and the activity changes it brings until nothing more happens. */
    void settle() {
        for (boolean again = true; again; ) {
            shadowOf(Looper.getMainLooper()).idle();
            again = false;
            ShadowActivity.IntentForResult f;
            while ((f = sapp.getNextStartedActivityForResult()) != null) {
                sapp.getNextStartedActivity();
                again = true;
                if (PERMISSIONS.equals(f.intent.getAction())) allow(f);
                else start(f.intent, f.requestCode);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Page p = stack.get(i);
                Activity a = p.c.get();
                if (!a.isFinishing()) continue;
                again = true;
                boolean wasTop = i == stack.size() - 1;
                if (wasTop) p.c.pause().stop();
                p.c.destroy();
                stack.remove(i);
                Page below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                if (wasTop && below != null) below.c.restart();
                if (p.requestCode >= 0 && stack.contains(p.caller))
                    shadowOf(p.caller.c.get()).callOnActivityResult(p.requestCode,
                            shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                if (wasTop && below != null) below.c.resume();
            }
        }
    }

    /** Answers a permission request "allow". */
    void allow(ShadowActivity.IntentForResult f) {
        String[] names = f.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        sapp.grantPermissions(names);
        int[] granted = new int[names.length];
        Intent data = new Intent(PERMISSIONS).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted);
        System.out.println("permissions allowed: " + String.join(", ", names));
        shadowOf(top()).internalCallDispatchActivityResult("@android:requestPermissions:", f.requestCode,
                Activity.RESULT_OK, data);
    }

    static String describe(Intent i) {
        StringBuilder s = new StringBuilder(i.toString());
        Bundle b = i.getExtras();
        if (b != null) for (String k : b.keySet()) {
            Object v = b.get(k);
            s.append("\n    ").append(k).append(" = ").append(v instanceof Intent ? describe((Intent) v)
                    : v instanceof Object[] ? Arrays.deepToString((Object[]) v) : v);
        }
        return s.toString();
    }

    int unnamed; // EditTexts with no id, shown as #1, #2 ... for `type`

    void screen() {
        Activity top = top();
        System.out.println("== " + (top == null ? "(no activity)" : top.getClass().getName()));
        unnamed = 0;
        if (top != null) walk(top.getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("dialog");
            unnamed = 0;
            walk(d.getWindow().getDecorView(), "  ");
        }
        List<Toast> toasts = sapp.getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++)
            System.out.println("toast \"" + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text") + "\"");
        for (String s : outside) System.out.println("sent to another app (not run): " + s);
        outside.clear();
    }

    /** Prints each shown view that has an id name of the app, or is text, a list or a progress bar. */
    void walk(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = null;
        boolean mine = false;
        if (v.getId() != View.NO_ID && v.getId() >>> 24 != 0) try {
            name = res.getResourceEntryName(v.getId());
            mine = !res.getResourcePackageName(v.getId()).equals("android");
        } catch (Resources.NotFoundException e) {
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (name == null && v instanceof EditText && v.getId() == View.NO_ID) name = "#" + ++unnamed;
        if (mine || (text != null && (text.length() > 0 || name != null)) || v instanceof AdapterView || v instanceof ProgressBar) {
            StringBuilder s = new StringBuilder(ind + (name == null ? "-" : name) + " " + v.getClass().getSimpleName());
            if (!v.isEnabled()) s.append(" (disabled)");
            if (v instanceof CompoundButton) s.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            if (text != null) s.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            if (v instanceof EditText && text.length() == 0 && ((EditText) v).getHint() != null)
                s.append(" hint \"").append(((EditText) v).getHint()).append('"');
            if (v instanceof AdapterView) s.append(" ").append(((AdapterView<?>) v).getCount()).append(" items");
            if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate())
                s.append(" ").append(((ProgressBar) v).getProgress()).append("/").append(((ProgressBar) v).getMax());
            System.out.println(s);
        }
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (v instanceof AdapterView && !(v instanceof AbsSpinner))
                System.out.println(ind + "  row " + (((AdapterView<?>) v).getFirstVisiblePosition() + i));
            walk(g.getChildAt(i), ind + (v instanceof AdapterView ? "    " : ""));
        }
    }
}
