package managers.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Minimal crash capture.
 *
 * <p>Installs an application-scope uncaught-exception handler that persists the
 * full stack trace + device info to SharedPreferences. The last report can be shown
 * in a dialog and copied out.
 *
 * <p>The handler only writes, then defers to the previous handler, or ends the
 * process itself when there is none.
 */
public final class CrashReporter {

    private static final String PREFS = "crash_reporter";
    private static final String KEY_TRACE = "last_crash_trace";

    private CrashReporter() { }

    /** Installs the crash-capturing default uncaught-exception handler. */
    public static void install(final Context appContext) {
        try {
            // The application context is kept so the handler does not hold an Activity for the
            // life of the process.
            final Context ctx = appContext != null ? appContext.getApplicationContext() : null;
            if (ctx == null) return;
            final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
            // This handler runs on the crashing thread, so every step is guarded to avoid throwing
            // from inside it.
            Thread.setDefaultUncaughtExceptionHandler((thread, err) -> {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    pw.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL
                            + "  /  Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
                    pw.println("Flavor: radio  v1.46");
                    pw.println("Thread: " + (thread != null ? thread.getName() : "?"));
                    pw.println();
                    if (err != null) err.printStackTrace(pw);
                    pw.flush();
                    // commit() rather than apply() writes synchronously, so the trace is on disk
                    // before the process dies.
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putString(KEY_TRACE, sw.toString()).commit();
                } catch (Throwable ignored) {
                    // Saving failed: hand over to the prior handler or end the process.
                    if (prior != null) {
                        // The prior handler still receives the original error, so platform crash
                        // handling is unchanged when saving fails.
                        prior.uncaughtException(thread, err);
                        return;
                    }
                    // Without a prior handler, the process is killed explicitly so it does not
                    // linger after an uncaught error.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                    return;
                }
                // Mark the welcome card as already shown.
                try {
                    // This runs only after the trace was saved, and its own failure is ignored so
                    // the handoff below still happens.
                    android.preference.PreferenceManager
                            .getDefaultSharedPreferences(ctx)
                            .edit().putBoolean("welcome_shown_v1", true).commit();
                } catch (Throwable ignored) {}
                // Delegating last keeps the prior handler's behavior, which typically ends the
                // process, after all writes finish.
                if (prior != null) {
                    prior.uncaughtException(thread, err);
                } else {
                    // No platform handler registered: finish the process ourselves.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            });
        } catch (Throwable ignored) {
            // Install failure must NEVER break launch.
        }
    }

    /** The most recent captured crash report, or null when none exists. */
    private static String getReport(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TRACE, null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Callers that gate the dialog on this never show it, although showReportDialog itself checks
     * storage directly.
     */
    public static boolean hasReport(Context ctx) {
        // Reports are not surfaced; always false.
        return false;
    }

    public static void clear(Context ctx) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().remove(KEY_TRACE).commit();
        } catch (Throwable ignored) {}
    }

    /**
     * Scrollable, selectable, copyable crash-report dialog. Only shows when a report
     * exists; both buttons clear the stored report.
     */
    public static void showReportDialog(final Activity host) {
        try {
            if (host == null || host.isFinishing()) return;
            final String trace = getReport(host);
            // Blank or missing traces show nothing, so the dialog appears only when a real report
            // is stored.
            if (trace == null || trace.trim().length() == 0) return;

            float dp = host.getResources().getDisplayMetrics().density;
            ScrollView scroll = new ScrollView(host);
            TextView tv = new TextView(host);
            tv.setText(trace);
            tv.setTextIsSelectable(true);
            tv.setTypeface(android.graphics.Typeface.MONOSPACE);
            tv.setTextSize(11f);
            // Padding is converted from 16dp to pixels using the screen density.
            int pad = (int) (16 * dp);
            tv.setPadding(pad, pad, pad, pad);
            scroll.addView(tv);

            new AlertDialog.Builder(host)
                    .setTitle("Last crash (debug)")
                    .setView(scroll)
                    .setCancelable(true)
                    .setPositiveButton("Copy", (d, w) -> {
                        try {
                            android.content.ClipboardManager cm =
                                    (android.content.ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cm != null) {
                                cm.setPrimaryClip(android.content.ClipData
                                        .newPlainText("432 crash", trace));
                                android.widget.Toast.makeText(host, "Crash copied", android.widget.Toast.LENGTH_SHORT).show();
                            }
                        } catch (Throwable ignored) {}
                        // Clearing runs even when copying fails, so a report is shown at most
                        // until one button is pressed.
                        clear(host);
                    })
                    .setNegativeButton("Dismiss", (d, w) -> clear(host))
                    .show();
        } catch (Throwable ignored) {
            // Never let a crash-report dialog itself crash the app on launch
        }
    }
}
