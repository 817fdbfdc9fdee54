/*
 * Downloads the repository info document through ServerConnector and copies its campaign fields
 * into a CampaignInfo using android.sax listeners. Network errors are stored on the result so
 * callers can test isFailed(). Parse errors are only logged, which leaves the fields read so far
 * set and the rest null. The connection is closed on every path.
 */
package eu.inmite.android.vodafone.mms.network;

import android.content.Context;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import eu.inmite.android.vodafone.mms.tools.ErrorHandler;

import java.io.IOException;
import java.io.InputStreamReader;

public class CampaignInfoUpdater {
	private Context mContext;

	public CampaignInfoUpdater(Context context) {
		mContext = context;
	}

	public CampaignInfo getInfo() {
		CampaignInfo result = new CampaignInfo();
		ServerConnector connection = new ServerConnector(mContext);
		try {
			InputStreamReader isr = connection.getRepositoryInfo();
			try {
				parseXml(isr, result);
			} finally {
				if (isr != null)
					isr.close();
			}
		} catch (IOException e) {
			Log.e("inmite-vf-mms",
					"IOException: " + e.getClass().getName() + " - "
							+ e.getMessage());
			// Stored straight into the inner class's private field, which makes isFailed() true
			// while url stays null.
			result.failExceptions = e;
		} finally {
			connection.close();
		}
		return result;
	}

	private void parseXml(InputStreamReader isr, final CampaignInfo result) {
		try {
			RootElement root = new RootElement("repo");
			// requireChild makes the parser throw at the end of <repo> if any of these four
			// children is missing. That exception is caught below, but text from children already
			// read has been stored by then.
			root.requireChild("validityfrom");
			root.requireChild("validityto");
			root.requireChild("message");
			root.requireChild("url");
			
			root.getChild("url").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					result.setUrl(body);
				}
			});
			root.getChild("validityfrom").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					result.setValidityFrom(body);
				}
			});
			root.getChild("validityto").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					result.setValidityTo(body);
				}
			});
			root.getChild("message").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					result.setMessage(body);
				}
			});
			
			Xml.parse(isr, root.getContentHandler());
			Log.d("inmite-vf-mms", "CampaingInfo was succesfully imported.");
		} catch (Exception e) {
			Log.e("inmite-vf-mms", "XML campaign info parse error: "
					+ e.getClass() + ": " + e.getMessage());
			ErrorHandler.logException(e);
		}
	}

	/**
	 * Non-static inner class, so each instance keeps a reference to its updater. Its private
	 * setters are called only by the updater's parse listeners.
	 */
	public class CampaignInfo {
		private Time validityFrom;
		private Time validityTo;
		private String url;
		private String message;
		private boolean news = false;
		private Throwable failExceptions = null;

		public Time getValidityFrom() {
			return validityFrom;
		}

		public Time getValidityTo() {
			return validityTo;
		}

		public String getMessage() {
			return message;
		}
		public String getUrl() {
			return url;
		}
		
		public boolean isAvailable() {
			// Checks only that a URL was read; the validity dates play no part.
			return url != null;
		}

		public boolean isActive() {
			// toMillis(true) ignores the isDst field and works daylight saving out itself. An
			// unset end time counts as inactive.
			return getValidityTo() != null && System.currentTimeMillis() < getValidityTo().toMillis(true);
		}
		
		public boolean isFailed() {
			return failExceptions != null;
		}

		private void setValidityFrom(String validityFrom) {
			Time time = new Time();
			// Time.parse reads RFC 2445 text such as "YYYYMMDDTHHMMSS" and throws
			// TimeFormatException on anything else, which the catch in parseXml turns into a
			// logged, aborted parse.
			time.parse(validityFrom);
			this.validityFrom = time;
		}

		private void setValidityTo(String validityTo) {
			Time time = new Time();
			time.parse(validityTo);
			this.validityTo = time;
		}

		private void setMessage(String message) {
			this.message = message;
		}
		
		private void setUrl(String url) {
			this.url = url;
		}

		public void setNew() {
			news = true;			
		}
		
		public boolean isNew(){
			return news;
		}
	}
}
