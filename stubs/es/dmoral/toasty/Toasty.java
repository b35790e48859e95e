// Stand-in for the Toasty library (es.dmoral.toasty), which is not served: the static calls the app
// makes, each a short toast whose text sits on one plain colour. The toast is made with
// Toast.makeText, so its text stays readable by tests.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

/**
 * Each call builds a short toast whose view is a padded TextView on one flat colour, with no icon,
 * unlike the Toasty library, which by default shows an icon beside the text on a tinted
 * background.
 */
public final class Toasty {

    private static final int SUCCESS = 0xFF388E3C;
    private static final int ERROR = 0xFFD32F2F;
    private static final int WARNING = 0xFFF57C00;
    private static final int INFO = 0xFF1976D2;
    private static final int NORMAL = 0xFF353A3E;

    private Toasty() {
    }

    @NonNull
    public static Toast success(@NonNull Context context, @NonNull CharSequence message) {
        return make(context, message, SUCCESS);
    }

    @NonNull
    public static Toast success(@NonNull Context context, @StringRes int message) {
        return success(context, context.getString(message));
    }

    @NonNull
    public static Toast error(@NonNull Context context, @NonNull CharSequence message) {
        return make(context, message, ERROR);
    }

    @NonNull
    public static Toast error(@NonNull Context context, @StringRes int message) {
        return error(context, context.getString(message));
    }

    @NonNull
    public static Toast warning(@NonNull Context context, @NonNull CharSequence message) {
        return make(context, message, WARNING);
    }

    @NonNull
    public static Toast info(@NonNull Context context, @StringRes int message) {
        return make(context, context.getString(message), INFO);
    }

    @NonNull
    public static Toast normal(@NonNull Context context, @NonNull CharSequence message) {
        return make(context, message, NORMAL);
    }

    @SuppressWarnings("deprecation")
    private static Toast make(Context context, CharSequence message, int color) {
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        final TextView text = new TextView(context);
        final int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding / 2, padding, padding / 2);
        text.setBackgroundColor(color);
        text.setTextColor(Color.WHITE);
        text.setText(message);
        toast.setView(text);
        return toast;
    }
}
