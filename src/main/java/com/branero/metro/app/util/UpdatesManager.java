/*
 * Fetches, caches and reads the remote updates document, which carries database data, application
 * deprecation data and dated messages. forceUpdate downloads it from the production or test URL,
 * chosen by a developer-mode flag, and stores the raw JSON and a timestamp in default shared
 * preferences. updateIfNeeded does this only when the stored copy is missing or stale.
 * getCurrentUpdates parses the stored JSON, falling back to a bundled asset, and the other methods
 * read from it. init must run before getInstance.
 */
package com.branero.metro.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.branero.ggarest.GgaRest;
import com.branero.ggarest.Response;
import com.branero.ggarest.listeners.OnObjResponseListener;
import com.branero.ggarest.listeners.OnResponseListener;
import com.branero.metro.app.connections.updates.Message;
import com.branero.metro.app.connections.updates.UpdatesResponse;
import com.branero.metroapp.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UpdatesManager {

	/**
	 * 2 h is 7,200,000 ms, the age after which updateIfNeeded fetches again.
	 */
	private static final long MS_OLD_TO_UPDATE = 2*60*60*1000; //2hs in ms
	private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
	private static final String LAST_UPDATE_KEY="UpdatesManagerLastUpdate";
	private static final String UPDATES_OBJECT_KEY="UpdatesObject";
	/**
	 * Used as a prefix; the message id is appended to make one dismissed flag per message.
	 */
	private static final String MESSAGE_KEY="UpdatesMessageKey";
	private static final String PREF_DEVELOPER_MODE = "developer_mode";
	private static UpdatesManager instance;
	private Context mContext;

	private SharedPreferences mPrefs;

	private UpdatesManager(Context context){
		mContext=context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Later calls keep the first instance and its context.
	 */
	public static void init(Context context){
		if (instance!=null) return;
		instance=new UpdatesManager(context);
	}

	public static synchronized UpdatesManager getInstance(){
		if (instance==null) throw new ExceptionInInitializerError("Class must be initialized");
		return instance;
	}

	private String getUpdateUrl(){
		if (isDeveloperMode())
			return Urls.getUpdatesUrlDev();
		return Urls.getUpdatesUrl();
	}

	public boolean isDeveloperMode(){
		return mPrefs.getBoolean(PREF_DEVELOPER_MODE, false);
	}

	public void enableDeveloperMode(){
		mPrefs.edit().putBoolean(PREF_DEVELOPER_MODE, true).commit();
	}

	public void disableDeveloperMode(){
		mPrefs.edit().putBoolean(PREF_DEVELOPER_MODE, false).commit();
	}

	public void updateIfNeeded(OnGetUpdateDataListener listener){
		Date lastUpdate = getLastUpdate();
		Date now = new Date();


		// An unreadable stored timestamp also reads as null, so it forces a fetch too. For
		// example, a last fetch 3 h ago gives 10,800,000 ms, which is above 7,200,000, so it
		// fetches again.
		if (lastUpdate==null || now.getTime()- lastUpdate.getTime() > MS_OLD_TO_UPDATE)
			forceUpdate(listener);

	}

	/**
	 * The listener may be null; success and failure then pass without notice.
	 */
	public void forceUpdate(final OnGetUpdateDataListener listener){
		GgaRest.ws().get(getUpdateUrl())
				.onSuccess(UpdatesResponse.class, new OnObjResponseListener<UpdatesResponse>() {
					@Override
					public void onResponse(int statusCode,	final UpdatesResponse data, Response raw) {
						// The raw body, not the parsed object, is stored so getCurrentUpdates can
						// parse it again later.
						setLastUpdate();
						setCurrentUpdates(raw.getBody());
						if (listener!=null) listener.onUpdateDataObtained(data);
					}
				})
				.onOther(new OnResponseListener() {
					@Override
					public void onResponse(int statusCode, Response response, Exception ex) {
						if (listener!=null) listener.onUpdateDataError();
					}
				}).execute();

	}

	private void setLastUpdate(){
		// Stored as text with second precision in the default time zone; getLastUpdate parses it
		// with the same pattern.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		Date now = new Date();
		mPrefs.edit().putString(LAST_UPDATE_KEY, dateFormat.format(now)).commit();
	}

	public Date getLastUpdate(){
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

		String dateStr = mPrefs.getString(LAST_UPDATE_KEY, null);

		if (dateStr==null) return null;

		Date lastUpdate;
		try {
			lastUpdate = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}

		return lastUpdate;
	}

	public UpdatesResponse getCurrentUpdates(){
		String json = mPrefs.getString(UPDATES_OBJECT_KEY, null);

		// With no stored JSON, as before the first successful fetch, the bundled updates.json is
		// used.
		if (json==null) json= readFromAssets();


		return JsonHelper.fromJson(json, UpdatesResponse.class);
	}

	private String readFromAssets(){
		StringBuilder builder = new StringBuilder();
		InputStream in;
		try {
			in = mContext.getAssets().open("updates.json");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			String mLine;
			// Lines are joined without separators, which leaves JSON content unchanged apart from
			// line breaks.
			while ((mLine = reader.readLine()) != null) {
				builder.append(mLine);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}



		return builder.toString();
	}

	private void setCurrentUpdates(String updatesJson){

		mPrefs.edit().putString(UPDATES_OBJECT_KEY, updatesJson).commit();
	}

	public boolean isAppObsolete(){
		PackageInfo pInfo;
		try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			int version = getCurrentUpdates().getApplicationData().getDeprecatedVersion();
			// The app is obsolete when the installed versionCode is at or below the deprecated
			// version; deprecated 12 with installed 12 gives true.
			return version>=pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("App package not found");
        }
	}

	public Message getCurrentMessage(){
		List<Message> messages = getCurrentUpdates().getMessages();
		Date now = new Date();
		// Returns the first message in list order whose start and end dates strictly surround now
		// and that the user has not dismissed.
		for (Message message : messages){
			//check if message is valid
			if (now.after(message.getStartDate()) && now.before(message.getEndDate())){
				//check if message has been already showed
				if (!mPrefs.getBoolean(MESSAGE_KEY+message.getId(), false)){
					return message;
				}
			}
		}

		return null;

	}

	public void noShowMessageAgain(int messageId){
		mPrefs.edit().putBoolean(MESSAGE_KEY+messageId, true).commit();

	}

	public void showMessageDialog(Activity activity){

		final Message message = getCurrentMessage();

		// Nothing is shown when no message is active and undismissed.
		if (message==null) return;

		View checkBoxView = activity.getLayoutInflater().inflate(R.layout.no_show_again_dialog, null);
		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.cNoShowAgain);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Checking marks the message as not to show again; unchecking takes that back.
				if (b) UpdatesManager.this.noShowMessageAgain(message.getId());
				else mPrefs.edit().putBoolean(MESSAGE_KEY+message.getId(), false).commit();
			}
		});

		// The message text is chosen by the device's language code, such as "en".
		new AlertDialog.Builder(activity)
				.setMessage(message.getMessage(Locale.getDefault().getLanguage()))
				.setView(checkBoxView)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	public interface OnGetUpdateDataListener {
		public void onUpdateDataObtained(UpdatesResponse updateData);
		public void onUpdateDataError();
	}
}
