/*
 * Downloads a campaign document from a given URL and replaces the stored campaign messages (rows
 * with mms_type 1) in MMSProvider with one row for each <mms> element. One ContentValues field is
 * shared by the SAX listeners: it is created when an <mms> starts, filled by the child text
 * handlers and inserted when the element ends. IO and parse errors are logged, not thrown.
 */
package eu.inmite.android.vodafone.mms.network;

import android.content.ContentValues;
import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import eu.inmite.android.vodafone.mms.provider.MMSProvider;
import eu.inmite.android.vodafone.mms.tools.ErrorHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;

public class CampaignUpdater {
	private ContentValues values;
	/**
	 * Date-only pattern, read in the device's default time zone. Each updater gets its own
	 * instance, since SimpleDateFormat keeps parse state.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private Context mContext;

	public CampaignUpdater(Context context) {
		mContext = context;
	}

	public void update(String repoUrl) {
		ServerConnector connection = new ServerConnector(mContext);

		try {
			InputStreamReader isr = connection.getUrlStream(repoUrl);
			try {
				parseXmlAndImport(isr);
			} finally {
				if (isr != null)
					isr.close();
			}
		} catch (IOException e) {
			Log.e("inmite-vf-mms",
					"IOException: " + e.getClass().getName() + " - "
							+ e.getMessage());
		} finally {
			connection.close();
		}

	}

	private void parseXmlAndImport(InputStreamReader isr) {
		try {
			// Old rows are removed before parsing begins. A document that fails partway therefore
			// leaves only the rows inserted before the failure, and one with no <mms> at all
			// leaves none. An IOException while opening the stream happens before this point and
			// leaves the old rows untouched.
			deleteOldMms();
			RootElement root = new RootElement("mmss");
			root.requireChild("mms");
			Element mms = root.getChild("mms");
			mms.setElementListener(new ElementListener() {
				public void end() {
					// Inserts whatever the children supplied; a child missing from an element just
					// leaves that column unset.
					mContext.getContentResolver().insert(MMSProvider.Mms.CONTENT_URI, values);
				}

				public void start(Attributes attributes) {
					values = new ContentValues();
					// Tags each row with type 1 so that deleteOldMms removes it on the next
					// import.
					values.put("mms_type", 1);
					values.put("created_date", new Date().getTime());
				}
			});
			mms.getChild("category").setStartElementListener(new StartElementListener() {
				public void start(Attributes attrs) {
					// A date attribute in year-month-day form becomes milliseconds at local
					// midnight of that day. Text that does not fit the pattern leaves
					// category_date unset.
					if (attrs.getIndex("date") > -1) {
						try {
							values.put("category_date", sdf.parse(attrs.getValue("date")).getTime());
						} catch (Exception x) {
							// value will be null
						}
					}
				}
			});
			mms.getChild("category").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					values.put("category", body);
				}
			});
			mms.getChild("name").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					values.put("name", body);
				}
			});
			mms.getChild("img").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					values.put("mms_image_uri", body);
				}
			});
			mms.getChild("thumb").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					values.put("mms_thumbnail_uri", body);
				}
			});

			Xml.parse(isr, root.getContentHandler());
			Log.d("inmite-vf-mms", "Campaing data was succesfully imported.");
		} catch (Exception e) {
			Log.e("inmite-vf-mms", "XML campaign data parse error: " + e.getMessage());
			ErrorHandler.logException(e);
		}
	}

	private void deleteOldMms() {
		mContext.getContentResolver().delete(MMSProvider.Mms.CONTENT_URI, "mms_type=1", null);
	}

}
