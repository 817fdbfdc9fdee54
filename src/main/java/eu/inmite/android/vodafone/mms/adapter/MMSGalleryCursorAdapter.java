/*
 * Fills grid tiles from an MMSCursorWrapper, choosing the content by each row's mms_type. Type 1
 * rows get their thumbnail from an ImageLoader, and type 2 rows get a bitmap decoded through Tools
 * and cached in the activity's static gridBitmaps map. Every tile keeps a ViewHolder under
 * TAG_VIEW_HOLDER on the tile and a GalleryItemTag under the same key on its tagger child. The
 * delete icon follows the activity's static gallery mode each time a tile is filled. A data-set
 * observer keeps count and lastRowPosition in step with the cursor.
 */
package eu.inmite.android.vodafone.mms.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.inmite.android.vodafone.mms.GalleryItemTag;
import eu.inmite.android.vodafone.mms.MMSType;
import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MyMMSGalleryActivity;
import eu.inmite.android.vodafone.mms.provider.MMSCursorWrapper;
import eu.inmite.android.vodafone.mms.tools.ImageLoader;
import eu.inmite.android.vodafone.mms.tools.Tools;

/**
 * Takes care of composing a grid item for crazy grid. Eg. performs recycling (view holder pattern), image loading
 * etc. You can customize each item view and use various sources of input data to fill it with content.
 * Warning: use with MMSCursorWrapper
 */
public class MMSGalleryCursorAdapter extends CursorAdapter {

    // store view holder here for performance reasons
    public static final int TAG_VIEW_HOLDER = R.id.mms_gridview;	

    /**
     * Column indices are looked up once here, so the cursor's column set must not change for the
     * adapter's lifetime.
     */
    public MMSGalleryCursorAdapter(Context context, MMSCursorWrapper cursorWrapper, int columns, AssetManager assetManager) {
        super(context, cursorWrapper);
        mContext = context;
        this.cursor = cursorWrapper;
        this.loader = new ImageLoader(mContext, "assetthumb");
        this.count = cursorWrapper.getCount();
        this.columns = columns;
        // This must come after count and columns are assigned, because getLastRowPosition reads
        // both.
        this.lastRowPosition = getLastRowPosition();
        this.as = assetManager;

        // The observer re-reads the count after each data change, so lastRowPosition tracks
        // inserts and deletions without building a new adapter.
        cursorWrapper.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Update count
                count = cursorWrapper.getCount();
                lastRowPosition = getLastRowPosition();
            }
        });

        // Cursor.getColumnIndex returns -1 for a column the cursor lacks.
        iCategory = cursorWrapper.getColumnIndex("category");
        iName = cursorWrapper.getColumnIndex("name");
        iCreatedDate = cursorWrapper.getColumnIndex("created_date");
        iMmsType = cursorWrapper.getColumnIndex("mms_type");
        iMmsImageUri = cursorWrapper.getColumnIndex("mms_image_uri");
        iMmsThumbnailUri = cursorWrapper.getColumnIndex("mms_thumbnail_uri");
    }

    public void bindView(View view, Context context, Cursor cursor) {
        fillView(context,view,cursor,false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.mms_gallery_item, null);

        ViewHolder h = new ViewHolder();
        h.tagger = view.findViewById(R.id.tagger);
        h.ivImage = (ImageView) view.findViewById(R.id.item_image_iv);
        h.ivDeleteImage = (ImageView) view.findViewById(R.id.item_delete_image);

        view.setTag(TAG_VIEW_HOLDER, h);

        // The tile is filled as soon as it is inflated, so it shows content even before any
        // separate bind.
        fillView(context, view, cursor, true);

        return view;
    }

    protected void fillView(Context context, View view, Cursor cursor, boolean isNewView)  {
        ViewHolder vh = (ViewHolder) view.getTag(TAG_VIEW_HOLDER);
        int mmsType = cursor.getInt(iMmsType);

        // delete mode: items can be deleted
        if(MyMMSGalleryActivity.currentGalleryMode == MyMMSGalleryActivity.GALLERY_MODE_DELETE) {
            vh.ivDeleteImage.setVisibility(View.VISIBLE);
        } else {
            vh.ivDeleteImage.setVisibility(View.INVISIBLE);
        }

        GalleryItemTag git = new GalleryItemTag();
        // Rows whose mms_type is neither 1 nor 2 fall to the default branch and leave a recycled
        // tile's image and tags as the previous row set them.
        switch (mmsType) {
            case 1:
                // vf mms
                String vfThumb = cursor.getString(iMmsThumbnailUri);
                Uri thumbUri = Uri.parse(vfThumb);
                String vfFakeUri =  cursor.getString(iMmsImageUri);
                git.thumbUri = thumbUri;
                git.imageUri = Uri.parse(vfFakeUri);
                git.category = cursor.getString(iCategory);
                git.mmsType = MMSType.MMS_TYPE_VODAFONE;
                git.bValid = true;

                // requires valid tag!
                vh.ivImage.setTag(vfThumb);
                // Vodafone thumbnails load through the image loader rather than on this thread,
                // and their delete icon uses the disabled drawable.
                loader.displayImage(vfThumb, vh.ivImage);

                vh.ivDeleteImage.setImageResource(R.drawable.btn_close_disabled);

                vh.tagger.setTag(TAG_VIEW_HOLDER,git);
                break;
            case 2:
                // user mms
                String uri = cursor.getString(iMmsThumbnailUri);
                thumbUri = Uri.parse(uri);
                String imUri =  cursor.getString(iMmsImageUri);
                git.thumbUri = thumbUri;
                git.imageUri = Uri.parse(imUri);
                git.category = null;
                git.mmsType = MMSType.MMS_TYPE_USER;
                boolean bValid = true;

                // A user thumbnail is decoded synchronously on the calling thread only when its
                // Uri is not yet cached. A failed decode is not stored, so the next bind retries
                // it.
                if ( !MyMMSGalleryActivity.gridBitmaps.containsKey(thumbUri) )
                {
                    // preload
                    Bitmap bm = Tools.getBitmap(mContext, thumbUri, MMSType.MMS_TYPE_USER);
                    if ( bm!=null )
                    {
                        vh.ivImage.setImageBitmap(bm);
                        MyMMSGalleryActivity.gridBitmaps.put(thumbUri, bm);
                    }
                    else { bValid = false; } // assume invalid mms
                }
                else
                {
                    Bitmap bm = MyMMSGalleryActivity.gridBitmaps.get(thumbUri);
                    // A key that maps to null is treated like a failed decode.
                    if ( bm!=null ) { vh.ivImage.setImageBitmap(bm); }
                    else { bValid = false; } // assume invalid mms
                }
                git.bValid = bValid;

                if ( !bValid )
                {
                    // Invalid items still get a tag, with bValid false, and show the placeholder
                    // drawable.
                    vh.ivImage.setImageResource(R.drawable.nothumb);
                }

                vh.ivDeleteImage.setImageResource(R.drawable.btn_close_normal);

                vh.tagger.setTag(TAG_VIEW_HOLDER,git);
                break;
            default:
                break;
        }
    }


    /**
     * Returns the adapter position of the first tile in the last grid row. For example, with count
     * 7 and columns 3, 7 % 3 is 1, so the result is 7 / 3 * 3 = 6. With count 6 it is (5 / 3) * 3
     * = 3, and with count 0 Java's truncation gives 0. A columns value of 0 throws
     * ArithmeticException.
     */
    private int getLastRowPosition() {
        return (count % columns == 0 ? (count - 1) / columns : count / columns) * columns ;
    }

    public void destroy() {
        // Cleanup is handed to the ImageLoader built in the constructor.
        loader.destroy();
    }

    /**
     * A tile fills only the fields its layout has: the gallery tile sets the delete icon, and the
     * category tile sets the title.
     */
    protected static class ViewHolder {
        View tagger;
        ImageView ivImage;
        ImageView ivDeleteImage;
        TextView tvTitle;
    }

    /**
     * Count and lastRowPosition are rewritten by the data-set observer, while columns stays fixed.
     */
    protected int count;
    protected final int columns;
    protected int lastRowPosition;
    protected Context mContext;
    protected ImageLoader loader;
    protected AssetManager as;
    protected MMSCursorWrapper cursor;
    final int iCategory, iName, iCreatedDate, iMmsType, iMmsImageUri, iMmsThumbnailUri;
}
