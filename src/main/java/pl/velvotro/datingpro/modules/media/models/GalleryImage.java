package pl.velvotro.datingpro.modules.media.models;

import android.graphics.Bitmap;

/**
 * Mutable holder passed to MediaApiClient.saveImage. Each setter returns this so calls can be
 * chained, as Media.uploadImage does with setBitmap. Until set, id is 0, description is empty and
 * permissions is PERM_ALL.
 */
public class GalleryImage {

	/**
	 * Bitmap for save command
	 */
	private Bitmap bitmap;

	/**
	 * Photo id
	 */
	private int id = 0;

	/**
	 * Photo description
	 */
	private String description = "";

	/**
	 * Photo permissions
	 */
	private int permissions = Media.PERM_ALL;


	/**
	 * Get photo id
	 * @return photo id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Set photo id
	 * @param id
	 * @return current object
	 */
	public GalleryImage setId( int id ) {
		this.id = id;
		return this;
	}

	/**
	 * Get photo description
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set photo description
	 * @param description
	 * @return current object
	 */
	public GalleryImage setDescription( String description ) {
		this.description = description;
		return this;
	}

	/**
	 * Get photo permissions
	 * @return image permissions
	 */
	public int getPermissions() {
		return permissions;
	}

	/**
	 * Set photo permissions
	 * @param permissions
	 * @return current object
	 */
	public GalleryImage setPermissions( int permissions ) {
		this.permissions = permissions;
		return this;
	}

	/**
	 * Get photo bitmap
	 * @return bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Set photo bitmap
	 * @param mbitmap
	 * @return current object
	 */
	public GalleryImage setBitmap( Bitmap mbitmap ) {
		this.bitmap = mbitmap;
		return this;
	}

}
