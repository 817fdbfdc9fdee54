/*
 * Reads the repository info document and copies the scenes-document URL from <scenes>, along with
 * the validity dates and message, into a ScenesInfo. IO failures are recorded on the result for
 * isFailed(). XML errors are only logged and leave later fields null. The connection is closed on
 * every path.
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

public class ScenesInfoUpdater {
	
	private Context context;
	public ScenesInfoUpdater(Context ctx){
		context = ctx;
	}

	public ScenesInfo getInfo() {
		ScenesInfo result = new ScenesInfo();
		ServerConnector connection = new ServerConnector(context);
		try{
			// Same document that CampaignInfoUpdater reads; only the required root children
			// differ.
			InputStreamReader isr = connection.getRepositoryInfo();
			try{
				parseXml(isr, result);
			} finally {
				if(isr != null) isr.close();
			}
		} catch (IOException e){
			Log.e("inmite-vf-mms", "IOException: " + e.getClass().getName() + " - " + e.getMessage());
			// Sets the inner class's private field directly, so isFailed() becomes true and
			// getUrl() returns null.
			result.failExceptions = e;
		} finally {
			connection.close();
		}
		return result;
	}

	private void parseXml(InputStreamReader isr, final ScenesInfo result) {
		try{
			RootElement root = new RootElement("repo");
			root.requireChild("validityfrom");
			root.requireChild("validityto");
			root.requireChild("message");
			// Here the URL comes from <scenes>, not <url>. Missing any of these four children
			// makes the parser throw at the end of <repo>.
			root.requireChild("scenes");
			root.getChild("scenes").setEndTextElementListener(new EndTextElementListener() {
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
			Log.d("inmite-vf-mms", "ScenesInfo was succesfully imported.");
		} catch (Exception e) {
			Log.e("inmite-vf-mms", "XML scenes info parse error: " + e.getClass() + ": " + e.getMessage());
			ErrorHandler.logException(e);
		}
	}

	/**
	 * Non-static inner class holding what parseXml read. Its private setters are called only by
	 * the listeners above.
	 */
	public class ScenesInfo {
		private Time validityFrom;
		private Time validityTo;
		private String url;
		private String message;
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
			// True once a <scenes> text was read, whatever the validity dates say.
			return url != null;
		}

		public boolean isActive() {
			// Active only while the current time is before validityTo; a missing end date counts
			// as inactive. toMillis(true) ignores the isDst field and works daylight saving out
			// itself.
			return getValidityTo() != null && System.currentTimeMillis() < getValidityTo().toMillis(true);
		}
		
		public boolean isFailed() {
			return failExceptions != null;
		}

		private void setValidityFrom(String validityFrom) {
			Time time = new Time();
			// Time.parse accepts RFC 2445 text and throws TimeFormatException otherwise, which
			// aborts the parse and leaves later fields null.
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

	}
}
