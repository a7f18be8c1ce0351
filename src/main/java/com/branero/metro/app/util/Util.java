package com.branero.metro.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.RouteProgress;
import com.branero.metro.interfaces.RouteStep;
import com.branero.metro.interfaces.Stop;
import com.branero.metro.interfaces.draw.GeoPoint;
import com.branero.metro.util.TimeFormat;
import com.branero.metroapp.R;
import com.google.android.gms.maps.model.LatLng;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Static helpers shared by the screens: map points, text formatting and spans, route directions,
 * view animations and NFC card reading.
 */
public class Util {

    /**
     * Intent extra holding a card id that one activity passes to another; getNfcCard reads it when
     * the intent has no tag.
     */
    private static final String NFC_FROM_ACTIVITY_EXTRA = "NfcFromActivity";
    private static final int ANIMATION_MILLIS = 300;

    public enum MessageType {
        ONE_SENTENCE, SHORT, PARAGRAPH
    }

    private enum Direction {
        WAIT, RIDE, GET_OFF, CHANGE, ARRIVED
    }

    // ---- Map and places ----

    public static LatLng convert(GeoPoint point) {
        return new LatLng(point.getLat(), point.getLon());
    }

    /**
     * Straight-line distance in metres; a one-element array makes distanceBetween fill in only the
     * distance.
     */
    private static float distance(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    /**
     * The n stops nearest to the location, nearest first; fewer when the list is shorter.
     */
    public static List<Stop> getNearStops(int n, List<Stop> stops, final LatLng location) {
        // Sorts a copy, so the caller's list keeps its order.
        List<Stop> sorted = new ArrayList<Stop>(stops);
        Collections.sort(sorted, new Comparator<Stop>() {
            @Override
            public int compare(Stop s1, Stop s2) {
                return Float.compare(distance(location, convert(s1.getGeoPoint())), distance(location, convert(s2.getGeoPoint())));
            }
        });
        // Copies the sublist so the result does not stay a view of the sorted list. A negative n
        // makes subList throw.
        return new ArrayList<Stop>(sorted.subList(0, Math.min(n, sorted.size())));
    }

    /**
     * Metres below one kilometre, else kilometres with one decimal.
     */
    public static String formatDistance(LatLng from, LatLng to, Resources res) {
        float metres = distance(from, to);
        // The test is on the unrounded value, so 999.6 m still takes the metres string, rounded to
        // 1000.
        if (metres < 1000) return res.getString(R.string.utilMeters, Math.round(metres));
        // 1534 m is passed as 1.534.
        return res.getString(R.string.utilKilometers, metres / 1000f);
    }

    /**
     * Lower-cases each char and drops its accent, keeping one char per char so that indexes in the
     * folded text are indexes in the original.
     */
    private static String fold(CharSequence text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            // NFD splits an accented char into its base letter followed by combining marks.
            // Keeping only the first char drops the accent: "Á" gives "A" and then "a".
            String decomposed = Normalizer.normalize(String.valueOf(text.charAt(i)), Normalizer.Form.NFD);
            // The char overload of toLowerCase maps one char to one char, which String.toLowerCase
            // does not promise, so the length is kept.
            sb.append(Character.toLowerCase(decomposed.charAt(0)));
        }
        return sb.toString();
    }

    /**
     * True for an empty filter, or when the stop name contains it ignoring case and accents.
     */
    public static boolean isMatchingWithFilter(String filter, Stop stop) {
        // A null or blank filter matches every stop.
        if (filter == null || filter.trim().length() == 0) return true;
        // Only the filter is trimmed; the name is folded as it is.
        return fold(stop.getName()).contains(fold(filter.trim()));
    }

    // ---- Text ----

    /**
     * Bolds every part of the text matching the filter, ignoring case and accents.
     */
    public static CharSequence spanMatchingText(String text, String filter) {
        // A null filter becomes "", which returns the text with no new span.
        return spanMatchingText(text, filter == null ? "" : filter.trim(), new StyleSpan(Typeface.BOLD), true);
    }

    /**
     * Applies the span to every exact occurrence of match in the text.
     */
    public static CharSequence spanMatchingText(CharSequence text, String match, CharacterStyle span) {
        return spanMatchingText(text, match, span, false);
    }

    /**
     * Applies the span to every occurrence of match in the text, keeping spans the text already
     * has. With ignoreCaseAndAccents, "avila" also matches "Ávila".
     */
    public static CharSequence spanMatchingText(CharSequence text, String match, CharacterStyle span, boolean ignoreCaseAndAccents) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // Needed: indexOf("") finds 0 at every step, so the loop below would never end.
        if (match.length() == 0) return sb;
        // Folding keeps the length, so indexes found in source are valid in sb.
        String source = ignoreCaseAndAccents ? fold(text) : text.toString();
        String target = ignoreCaseAndAccents ? fold(match) : match;
        CharacterStyle style = span;
        // The search resumes after the end of the previous match, so matches never overlap. "aaa"
        // with "aa" spans only the first two chars.
        for (int i = source.indexOf(target); i >= 0; i = source.indexOf(target, i + target.length())) {
            sb.setSpan(style, i, i + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A span object can be set only once, so later matches get a copy
            style = CharacterStyle.wrap(span);
        }
        return sb;
    }

    public static String formatFilesize(int bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        int unit = -1;
        // The unit index stops at 2 ("G"), so the value can stay at 1024 or more. The largest int
        // gives "2.0 GB".
        while (value >= 1024 && unit < 2) {
            value /= 1024;
            unit++;
        }
        // The default locale formats the number, so the decimal separator may be a comma. 1536
        // gives "1.5 KB".
        return String.format("%.1f %sB", value, "KMG".charAt(unit));
    }

    /**
     * Time from one date to the other in its two largest units, such as "1 h 5 min"; "" when the
     * second date is not at least a minute later.
     */
    public static String formatTimeElapsed(Date from, Date to, Resources res) {
        return formatTimeElapsed(from, to, false, res);
    }

    /**
     * As formatTimeElapsed(Date, Date, Resources), but with withSeconds the seconds count too, so
     * a few seconds give "5 s" and less than a second "0 s" instead of "".
     */
    public static String formatTimeElapsed(Date from, Date to, boolean withSeconds, Resources res) {
        // Milliseconds are truncated to whole seconds.
        return formatSeconds((int) ((to.getTime() - from.getTime()) / 1000), withSeconds, res);
    }

    /**
     * Same for times in seconds since midnight.
     */
    public static String formatTimeElapsed(int from, int to, Resources res) {
        return formatSeconds(to - from, false, res);
    }

    private static String formatSeconds(int seconds, boolean withSeconds, Resources res) {
        // Days are not reduced further. 3900 s gives {0, 1, 5, 0} and 90061 s gives {1, 1, 1, 1}.
        int[] values = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, withSeconds ? seconds % 60 : 0};
        int[] ids = {R.string.utilDays, R.string.utilHours, R.string.utilMinutes, R.string.utilSeconds};
        StringBuilder sb = new StringBuilder();
        int parts = 0;
        // At most two parts are shown.
        for (int i = 0; i < values.length && parts < 2; i++) {
            // With withSeconds, a zero seconds part is still shown when nothing larger was, which
            // gives "0 s".
            if (values[i] > 0 || (withSeconds && parts == 0 && i == values.length - 1)) {
                if (parts > 0) sb.append(' ');
                sb.append(res.getString(ids[i], values[i]));
                parts++;
            } else if (parts > 0) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * "departure - arrival" with both times in the given pattern; with highlightTimes the times are
     * bold (a caller that copies the text into a plain StringBuilder passes false).
     */
    public static CharSequence formatDepartureArrival(Date departure, Date arrival, String pattern, Resources res, boolean highlightTimes) {
        // A new format per call, in the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        String from = format.format(departure);
        String to = format.format(arrival);
        CharSequence text = res.getString(R.string.utilDepartureArrival, from, to);
        if (highlightTimes) {
            text = spanMatchingText(text, from, new StyleSpan(Typeface.BOLD));
            text = spanMatchingText(text, to, new StyleSpan(Typeface.BOLD));
        }
        return text;
    }

    /**
     * "Today", "Tomorrow", or else the week day and date.
     */
    public static String getNiceDateText(Resources res, Date date) {
        // Compares year and day of year with today, then with tomorrow. Adding a day rolls over
        // the year end.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar other = Calendar.getInstance();
        for (int offset = 0; offset < 2; offset++) {
            if (day.get(Calendar.YEAR) == other.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)) {
                return res.getString(offset == 0 ? R.string.utilToday : R.string.utilTomorrow);
            }
            other.add(Calendar.DATE, 1);
        }
        // Past dates and dates from the day after tomorrow on get the week day text.
        return TimeFormat.dateToStringWithWeekDay(date);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed
            throw new IllegalStateException(e);
        }
    }

    // ---- Route directions ----

    /**
     * What to do now: on the last step once it is done, arrived; before a step starts, wait for it
     * (first step) or change to it; during a step, ride, or get off when on its last link.
     */
    private static Direction getDirection(Route route, RouteProgress progress) {
        // The order of checks matters: a finished last step must be ARRIVED before the GET_OFF
        // test can catch it.
        double done = progress.getCurrentStepProgress();
        int index = progress.getCurentStepIndex();
        // An index past the last step also counts as arrived.
        if (done >= 1 && index >= route.getSteps().size() - 1) return Direction.ARRIVED;
        // Not started: WAIT on the first step, CHANGE on any later one.
        if (done <= 0) return index == 0 ? Direction.WAIT : Direction.CHANGE;
        // A finished step that is not the last one, or the last link of a running step, means get
        // off.
        if (done >= 1 || progress.getCurrentLinkindex() >= progress.getCurrentStep().getLinks().size() - 1) {
            return Direction.GET_OFF;
        }
        return Direction.RIDE;
    }

    public static int getDirectionImageId(Route route, RouteProgress progress, Resources res) {
        switch (getDirection(route, progress)) {
            case WAIT:
                return R.drawable.ic_man;
            case CHANGE:
                return R.drawable.ic_directions;
            case RIDE:
                return R.drawable.ic_progress_train;
            case GET_OFF:
                return R.drawable.ic_stop;
            default:
                // ARRIVED falls to the default.
                return R.drawable.ic_pin_gray;
        }
    }

    private static String stopName(Stop stop, boolean shortName) {
        return shortName ? stop.getShortName() : stop.getName();
    }

    /**
     * The direction to follow now. SHORT uses the stops' short names; PARAGRAPH adds where to get
     * off and after how many stops. With withTime, it adds how long until the train leaves (when
     * waiting) or reaches the stop to get off (when riding).
     */
    public static String formatResultDirection(Route route, RouteProgress progress, Resources res, MessageType type, boolean withTime) {
        Direction direction = getDirection(route, progress);
        RouteStep step = progress.getCurrentStep();
        boolean shortNames = type == MessageType.SHORT;
        if (direction == Direction.ARRIVED) return res.getString(R.string.utilDirArrived, stopName(route.getEnd(), shortNames));

        // A step without a line gets an empty title.
        String line = step.getLine() != null ? step.getLine().getTitle() : "";
        String end = stopName(step.getEnd(), shortNames);
        // CHANGE counts as waiting, so times and stop counts refer to the start of the step.
        boolean waiting = direction == Direction.WAIT || direction == Direction.CHANGE;
        StringBuilder text = new StringBuilder();
        if (direction == Direction.WAIT) {
            text.append(res.getString(R.string.utilDirWait, line, step.getVehicleHeader(), stopName(step.getStart(), shortNames)));
        } else if (direction == Direction.CHANGE) {
            text.append(res.getString(R.string.utilDirChange, line, step.getVehicleHeader(), stopName(step.getStart(), shortNames)));
        } else if (direction == Direction.RIDE) {
            text.append(res.getString(R.string.utilDirRide, line, step.getVehicleHeader(), end));
        } else {
            text.append(res.getString(R.string.utilDirGetOff, end));
        }

        if (type == MessageType.PARAGRAPH && direction != Direction.GET_OFF) {
            // Stops left: all the step's links while waiting, else the links minus the current
            // link index. For 5 links at link 2, that gives 3.
            int stops = step.getLinks().size() - (waiting ? 0 : progress.getCurrentLinkindex());
            // stops picks the plural form and is also a format argument, together with the end
            // stop.
            text.append(' ').append(res.getQuantityString(R.plurals.utilDirStops, stops, stops, end));
        }
        if (withTime) {
            // Both times are in seconds since midnight. A time already past gives a negative span,
            // which formats as "".
            String left = formatTimeElapsed(TimeFormat.dateToTimeInt(new Date()), waiting ? step.getStartTime() : step.getEndTIme(), res);
            // Nothing is added when less than a minute is left or the time has passed.
            if (left.length() > 0) {
                text.append(' ').append(res.getString(waiting ? R.string.utilDirLeavesIn : R.string.utilDirArrivesIn, left));
            }
        }
        return text.toString();
    }

    // ---- Views ----

    /**
     * The bottom margin of a view laid out with margins (as in a RelativeLayout), else 0.
     */
    public static int getRelativeLayoutViewMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) params).bottomMargin : 0;
    }

    /**
     * Animates the view's bottom margin (or top margin when bottomMargin is false) from its current
     * value to that value minus delta.
     */
    public static void animateVerticallyView(float delta, View view, boolean bottomMargin) {
        animateVerticallyView(delta, view, null, bottomMargin);
    }

    public static void animateVerticallyView(float delta, final View view, Animation.AnimationListener listener, final boolean bottomMargin) {
        // The view's layout params must be MarginLayoutParams, or this cast throws.
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        final int start = bottomMargin ? params.bottomMargin : params.topMargin;
        // A positive delta shrinks the margin: a start of 100 with a delta of 40 ends at 60.
        final int end = (int) (start - delta);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // interpolatedTime runs from 0 to 1, moving the margin from start to end.
                int margin = (int) (start + (end - start) * interpolatedTime);
                if (bottomMargin) params.bottomMargin = margin;
                else params.topMargin = margin;
                // Setting the params again is what triggers a new layout; changing the field alone
                // does not.
                view.setLayoutParams(params);
            }
        };
        animation.setDuration(ANIMATION_MILLIS);
        // The listener may be null.
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Sets the background keeping the view's padding, which a new background would reset.
     */
    public static void changeBackground(View view, Drawable background) {
        // The padding is read before setBackground, which replaces it with the drawable's padding.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackground(background);
        view.setPadding(left, top, right, bottom);
    }

    private static Point getWindowSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getWindowHeight(Activity activity) {
        return getWindowSize(activity).y;
    }

    public static int getWindowWidth(Activity activity) {
        return getWindowSize(activity).x;
    }

    /**
     * True when p is within maxDx horizontally and maxDy vertically of target.
     */
    public static boolean isNear(Point p, Point target, int maxDx, int maxDy) {
        return Math.abs(p.x - target.x) <= maxDx && Math.abs(p.y - target.y) <= maxDy;
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, to fit in maxWidth x maxHeight; a bitmap
     * that already fits is returned as is.
     */
    public static Bitmap scaleIfNecessary(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio makes both sides fit: 2000x1000 into 500x500 gives 0.25, so 500x250.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Returns the same instance, not a copy, when the bitmap already fits.
        if (scale >= 1) return bitmap;
        // At least 1 pixel per side, since createScaledBitmap rejects a size of 0.
        return Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Opens this app's page in the store app, or on the store's web site when no app handles it.
     */
    public static void openMarket(Context context) {
        String packageName = context.getPackageName();
        try {
            // A market: link needs a store app; without one the start throws
            // ActivityNotFoundException.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    // ---- NFC ----

    /**
     * Sends NFC tags read while the activity is resumed back to that same activity (onNewIntent).
     * Without NFC hardware its calls do nothing.
     */
    public static class NfcDispatcher {
        private final Activity mActivity;
        private final NfcAdapter mAdapter;
        private final PendingIntent mPendingIntent;

        /**
         * Built only through configureNfc.
         */
        private NfcDispatcher(Activity activity) {
            mActivity = activity;
            // Null when the device has no NFC hardware.
            mAdapter = NfcAdapter.getDefaultAdapter(activity);
            // SINGLE_TOP delivers the tag to the running activity through onNewIntent instead of
            // starting a new instance.
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The system adds the tag to the intent, so it must be mutable where that is not the default
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            mPendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        }

        public void onResumeActivity() {
            // With null filters and tech lists, every tag goes to this activity. The call must be
            // made while the activity is resumed.
            if (mAdapter != null) mAdapter.enableForegroundDispatch(mActivity, mPendingIntent, null, null);
        }

        public void onPauseActivity() {
            // Must be called before the activity finishes pausing, to pair with onResumeActivity.
            if (mAdapter != null) mAdapter.disableForegroundDispatch(mActivity);
        }
    }

    /**
     * Returns the dispatcher for the activity (the given one when it already serves it). When
     * showNfcAlert is set and the device has NFC turned off, asks to turn it on in the settings;
     * the user can also choose not to be asked again, stored in CardManager.
     */
    public static NfcDispatcher configureNfc(final Activity activity, NfcDispatcher dispatcher, boolean showNfcAlert) {
        // A dispatcher serves one activity instance, since its pending intent targets that
        // activity's class. Any other activity gets a new one.
        if (dispatcher == null || dispatcher.mActivity != activity) dispatcher = new NfcDispatcher(activity);
        // No dialog without NFC hardware, and none when NFC is on.
        if (showNfcAlert && dispatcher.mAdapter != null && !dispatcher.mAdapter.isEnabled()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.utilNfcDisabled)
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        }
                    })
                    .setNeutralButton(R.string.utilDontAskAgain, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CardManager.getInstance().setEnableNfcDiialog(false);
                        }
                    })
                    .setNegativeButton(R.string.later, null)
                    .show();
        }
        return dispatcher;
    }

    /**
     * The card id of the NFC tag in the intent, else the id another activity passed, else null.
     */
    public static String getNfcCard(Intent intent) {
        // A tag in the intent takes precedence over an id passed in the extra.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) return CardUtils.getIdFromNFCTag(tag);
        return intent.getStringExtra(NFC_FROM_ACTIVITY_EXTRA);
    }
}
