/*
 * Brings the scene table of SceneProvider into line with a scenes document from the server. The
 * no-argument update first reads the repository info to learn that document's URL. Each <scene>
 * element is then inserted as a row and its name recorded, and afterwards rows whose name is not
 * in the document are deleted. The listeners share the values field, which is rebuilt at each
 * scene start and inserted at its end.
 */
package eu.inmite.android.vodafone.mms.network;

import android.content.ContentValues;
import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import eu.inmite.android.vodafone.mms.provider.SceneProvider;
import eu.inmite.android.vodafone.mms.tools.ErrorHandler;
import eu.inmite.android.vodafone.mms.tools.Tools;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;

public class SceneUpdater {
	private ContentValues values;
	/**
	 * Collects the names for the NOT IN filter. The list is never cleared, so calling update twice
	 * on one instance keeps the names from both documents.
	 */
	private ArrayList<String> scenes = new ArrayList<String>();
	private Context context;

	public SceneUpdater(Context ctx) {
		context = ctx;
	}
	
	public void update() {
		ScenesInfoUpdater siu = new ScenesInfoUpdater(context);
		ScenesInfoUpdater.ScenesInfo si = siu.getInfo();
		// The info's failure state is not checked here; whatever getUrl returns, including null
		// after a failed fetch, is passed on.
		update(si.getUrl());
	}

	public void update(String repoUrl) {
		ServerConnector connection = new ServerConnector(context);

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
			
			RootElement root = new RootElement("scenes");
			// A document with no <scene> makes the parser throw, so the deletion below never runs
			// against an empty name list.
			root.requireChild("scene");
			Element scene = root.getChild("scene");
			scene.setElementListener(new ElementListener() {
				public void end() {
					context.getContentResolver().insert(SceneProvider.Scene.CONTENT_URI, values);
					// Read after the insert; a scene without a name adds null to the list.
					scenes.add(values.getAsString("name"));
				}

				public void start(Attributes attributes) {
					values = new ContentValues();
					// Stamps each row with the time of this import.
					values.put("created_date", new Date().getTime());
				}
			});
			
			scene.getChild("name").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					values.put("name", body);
				}
			});
			scene.getChild("img").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					values.put("scene_image_uri", body);
				}
			});
			scene.getChild("btn2").setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					values.put("scene_button_uri", body);
				}
			});

			// If parsing throws, control jumps to the catch: stale scenes stay stored and scenes
			// inserted before the error remain.
			Xml.parse(isr, root.getContentHandler());
			// Runs once a document was read, using only the names collected by the scene listener.
			context.getContentResolver().delete(SceneProvider.Scene.CONTENT_URI, "name not in (" + Tools.implodeSql(", ", scenes) + ")", null);
			Log.d("inmite-vf-mms", "Scenes data was succesfully imported.");
		} catch (Exception e) {
			Log.e("inmite-vf-mms", "XML scenes data parse error: " + e.getMessage());
			ErrorHandler.logException(e);
		}
	}

}
