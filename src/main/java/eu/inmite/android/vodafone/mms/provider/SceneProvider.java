package eu.inmite.android.vodafone.mms.provider;

import android.net.Uri;

/**
 * The online scenes of the editor: DatabaseHelper's scene table.
 */
public class SceneProvider extends TableProvider {

	private static final String AUTHORITY = "eu.inmite.android.vodafone.mms.provider.SceneProvider";

	public static final class Scene {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DatabaseHelper.SCENE_TABLE_NAME);
	}

	public SceneProvider() {
		super(Scene.CONTENT_URI, DatabaseHelper.SCENE_TABLE_NAME);
	}

	/**
	 * The columns of the scene table.
	 */
	public static String[] getColums() {
		return new String[] { "_id", "name", "created_date", "scene_image_uri", "scene_button_uri" };
	}
}
