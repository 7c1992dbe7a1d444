/*
 * Turns each coupon element into a CouponDbjo with its retailers and locally stored images. While
 * a coupon is open, each nested retailer is built from its own attributes, stamped with the
 * coupon's id and held in mRetailerList. When the coupon completes, onElementParsed downloads the
 * cover and QR images, stores their file paths, moves the held retailers into the coupon and
 * passes it to the listener. The list is state carried between those two calls, so retailers must
 * be reported before their coupon completes. Downloads run synchronously on the parsing thread.
 */
package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import es.elralor.android.clicblue.database.dbjo.CouponDbjo;
import es.elralor.android.clicblue.database.dbjo.CouponRetailerDbjo;
import es.elralor.android.clicblue.gui.data.ImageManager;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;
import es.elralor.android.clicblue.util.Toolbox;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses each "coupon" element from its attributes, with the "retailer" elements nested in it.
 * The coupon and QR images are downloaded to the image manager's files while parsing, and their
 * local paths stored in the coupon.
 */
public class CouponParser extends BaseXmlParser<CouponDbjo>
{
	private static final String TAG = CouponParser.class.getSimpleName();
	private static final String TARGET_ELEMENT = "coupon";
	
	private final ImageManager mImageManager;
	/**
	 * Belongs to one parse at a time; two streams parsed at once by the same instance would mix
	 * retailers between coupons.
	 */
	private final List<CouponRetailerDbjo> mRetailerList = new ArrayList<CouponRetailerDbjo>();
	
	public CouponParser(ImageManager imgManager)
	{
		mImageManager = imgManager;
	}
	
	@Override
	protected String getItemElementName()
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements()
	{
		return Arrays.asList(CouponDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs()
	{
		return Arrays.asList(CouponDbjo.PARSEABLE_ATTRIBS);
	}
	
	@Override
	protected void onChildElement(String tagName, XmlPullParser xpp, ContentValues currItem)
	{
		if (CouponDbjo.RETAILER.equals(tagName))
		{
			ContentValues retailer = new ContentValues();
			findAndSetAttributes(retailer, xpp, Arrays.asList(CouponRetailerDbjo.PARSEABLE_ATTRIBS));
			// Reads the id already collected from the coupon's own attributes; if it is missing,
			// getAsLong returns null and the retailer gets a null coupon id.
			retailer.put(CouponRetailerDbjo.ID_COUPON, currItem.getAsLong(CouponDbjo.ID_COUPON));
			mRetailerList.add(new CouponRetailerDbjo(retailer));
		}
	}
	
	@Override
	protected void onElementParsed(ContentValues currItem)
	{
		// The id is required here: unboxing a missing value throws NullPointerException before
		// anything is delivered.
		long couponId = currItem.getAsLong(CouponDbjo.ID_COUPON);
		// Either path may be null (no URL or a failed download), so readers of COUPON_RESOURCE and
		// QR must allow for that.
		currItem.put(CouponDbjo.COUPON_RESOURCE, storeImage(ImageManager.ImageType.COUPON_COVER, couponId,
				currItem.getAsString(CouponDbjo.COUPON_RESOURCE_URL)));
		currItem.put(CouponDbjo.QR, storeImage(ImageManager.ImageType.COUPON_CODE, couponId,
				currItem.getAsString(CouponDbjo.QR_URL)));
		
		CouponDbjo coupon = new CouponDbjo(currItem);
		// The retailers are copied in before the clear below, so clearing empties only the shared
		// buffer for the next coupon.
		coupon.getRetailers().addAll(mRetailerList);
		mRetailerList.clear();
		mParseListener.onElementParsed(coupon);
	}
	
	/**
	 * Downloads the image to its file unless the file is there already. Returns the file path, or
	 * null when there is no URL or the download fails.
	 */
	private String storeImage(ImageManager.ImageType type, long couponId, String url)
	{
		String res = null;
		if (!TextUtils.isEmpty(url))
		{
			// The file depends only on image type and coupon id, so an existing file is reused
			// even if the URL has changed.
			File imgFile = mImageManager.createImageFile(type, couponId);
			if (imgFile.exists())
			{
				res = imgFile.getAbsolutePath();
			}
			else
			{
				HttpURLConnection conn = null;
				InputStream inStream = null;
				OutputStream outStream = null;
				try
				{
					conn = Toolbox.createHttpGetConnection(url);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						inStream = new BufferedInputStream(conn.getInputStream());
						outStream = new BufferedOutputStream(new FileOutputStream(imgFile));
						Toolbox.transferInputToOutput(inStream, outStream);
						res = imgFile.getAbsolutePath();
					}
					else
					{
						Log.w(TAG, "Image " + url + " answered HTTP " + conn.getResponseCode());
					}
				}
				catch (IOException e)
				{
					Log.w(TAG, "Couldn't download image " + url, e);
				}
				finally
				{
					Toolbox.closeStream(inStream);
					Toolbox.closeStream(outStream);
					if (conn != null)
					{
						conn.disconnect();
					}
				}
				
				if (res == null)
				{
					// Removes whatever was written after an error status or IOException, so a
					// partial file is not later found by exists() and returned as a cached image.
					imgFile.delete();
				}
			}
		}
		return res;
	}
}
