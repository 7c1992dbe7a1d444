package es.elralor.android.clicblue.net.api.parser;

import android.content.ContentValues;
import android.util.Log;

import es.elralor.android.clicblue.database.dbjo.BaseDbjo;
import es.elralor.android.clicblue.database.dbjo.VodCastingDbjo;
import es.elralor.android.clicblue.database.dbjo.VodCategoryDbjo;
import es.elralor.android.clicblue.database.dbjo.VodContentLangDbjo;
import es.elralor.android.clicblue.database.dbjo.VodDbjo;
import es.elralor.android.clicblue.database.dbjo.VodFareDbjo;
import es.elralor.android.clicblue.database.dbjo.VodItemDbjo;
import es.elralor.android.clicblue.net.api.spec.BaseSpec;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses each "vod" element from its attributes. Nested child elements are gathered into the
 * per-type lists below and attached to the VOD when its closing tag is reached.
 */
public class VodParser extends BaseXmlParser<VodDbjo>
{
	private final static String TAG = VodParser.class.getSimpleName();
	
	// Nested parsers vars/constants
	private final List<VodCastingDbjo> mCastingList = new ArrayList<VodCastingDbjo>();
	private final List<VodItemDbjo> mItemList = new ArrayList<VodItemDbjo>();
	private final List<VodContentLangDbjo> mContentLangList = new ArrayList<VodContentLangDbjo>();
	private final List<VodFareDbjo> mFareList = new ArrayList<VodFareDbjo>();
	private final List<VodCategoryDbjo> mCategoryList = new ArrayList<VodCategoryDbjo>();
	/**
	 * Keys are XML tag names. Each nested parser's listener appends to one of the lists above, so
	 * renaming a key stops that tag from being collected.
	 */
	private final Map<String, BaseXmlParser<? extends BaseDbjo>> mParsers = new HashMap<String, BaseXmlParser<? extends BaseDbjo>>();
	
	private static final String DOC_ROOT = "vods";
	private static final String TARGET_ELEMENT = "vod";
	private static final String DESCRIPTION_ELEMENT = "tb_content_desc";
	
	/**
	 * Holds the id_content of the VOD being parsed and stamps it on nested elements as their
	 * parent id. It is never reset, so it keeps the last value until another id_content is put.
	 */
	private Long mCurrentVodId = null;
	
	/**
	 * The custom listener from this parser must only be set for completely-parsed VOD items. All
	 * nested parsers will be automatically invoked when needed to compose each returned VodDbjo.
	 */
	public VodParser()
	{
		VodCastingParser castingParser = new VodCastingParser();
		castingParser.setListener(new NestedParserListener<VodCastingDbjo>(mCastingList));
		mParsers.put("tb_content_casting", castingParser);
		
		VodContentLangParser contentLangParser = new VodContentLangParser();
		contentLangParser.setListener(new NestedParserListener<VodContentLangDbjo>(mContentLangList));
		mParsers.put("tb_content_language", contentLangParser);
		
		VodItemParser itemParser = new VodItemParser();
		itemParser.setListener(new NestedParserListener<VodItemDbjo>(mItemList));
		mParsers.put("tb_content_item", itemParser);
		
		VodFareParser fareParser = new VodFareParser();
		fareParser.setListener(new NestedParserListener<VodFareDbjo>(mFareList));
		mParsers.put("tb_content_fare", fareParser);
		
		VodCategoryParser categoryParser = new VodCategoryParser();
		categoryParser.setListener(new NestedParserListener<VodCategoryDbjo>(mCategoryList));
		// The tag "item" is routed to the category parser, not to the VOD item parser.
		mParsers.put("item", categoryParser);
	}
	
	@Override
	protected String getItemElementName() 
	{
		return TARGET_ELEMENT;
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableElements() 
	{
		return Arrays.asList(VodDbjo.PARSEABLE_ELEMENTS);
	}
	
	@Override
	protected List<BaseSpec.FieldSpec> getParseableAttribs() 
	{
		return Arrays.asList(VodDbjo.PARSEABLE_ATTRIBS); 
	}

	/**
	 * For the case of the VodDBJO contents, we override this method to deliver a composite DBJO
	 * object that includes nested contents (castings, items, content languages etc).
	 */
	@Override
	protected void onElementParsed(ContentValues currItem) 
	{
		// The nested lists are moved into the VOD and cleared only when a listener is set.
		if (mParseListener != null)
		{
			// Prepare complete DBJO with all nested contents
			VodDbjo vod = new VodDbjo(currItem);
			vod.getCastings().addAll(mCastingList);
			vod.getContentLangs().addAll(mContentLangList);
			vod.getItems().addAll(mItemList);
			vod.getFares().addAll(mFareList);
			vod.getCategories().addAll(mCategoryList);
			
			// Clear lists
			mCastingList.clear();
			// The lists are cleared after copying so the next VOD starts with no nested entries.
			mContentLangList.clear();
			mItemList.clear();
			mFareList.clear();
			mCategoryList.clear();
			
			// Deliver to listener
			mParseListener.onElementParsed(vod);
		}
	}
	
	@Override
	protected void putField(BaseSpec.FieldSpec fieldSpec, String val, ContentValues contVal) 
	{
		super.putField(fieldSpec, val, contVal);
		// Whenever id_content is put through this method, the tracked VOD id follows it, so nested
		// elements parsed afterwards get this VOD as parent.
		if ("id_content".equals(fieldSpec.name))
		{
			mCurrentVodId = contVal.getAsLong("id_content");
			Log.d(TAG, "Current VOD ID changed to "+mCurrentVodId);
		}
	}

	/**
	 * We need our own implementation of the parse() method to specifically account for the parsing
	 * of nested entries such as castings, content languages, items, descriptions etc.
	 */
	@Override
	public void parse(InputStream is)
	{
		// Reset on each call so a parser that was stopped can run again. The loop checks the flag
		// before every event, so an interruption takes effect between events.
		mContinue = true;
        try 
        {
        	Log.d(TAG, "Initializing XML parser...");
        	
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // A null encoding lets the pull parser detect the encoding from the stream.
            xpp.setInput(is, null);
            List<BaseSpec.FieldSpec> attribNames = getParseableAttribs();
            List<BaseSpec.FieldSpec> elementNames = getParseableElements();
            String itemRootName = getItemElementName();
            // Description attributes are not in the VOD attribute list. They arrive on a separate
            // tb_content_desc element and are merged into the current VOD using this list.
            List<BaseSpec.FieldSpec> descAttribsNames = new ArrayList<BaseSpec.FieldSpec>(Arrays.asList(
            		new BaseSpec.FieldSpec("long_description", String.class),
            		new BaseSpec.FieldSpec("short_description", String.class)));

            int eventType = xpp.getEventType();
        	String tagName = null;
        	String text = null;
        	
        	ContentValues currItem = null; // the Vod being parsed
        	ContentValues nestedItem = null; // the nested entity being parsed (cast, item, fare etc)
        	
        	// After an error, END_TAG handling is skipped until the next vod start tag. A partly
        	// parsed VOD, or its nested entries, is therefore never delivered.
        	boolean skipToNextItem = false;
            
            while (mContinue && (eventType != XmlPullParser.END_DOCUMENT))
            {
            	try
            	{
	                tagName = xpp.getName();
	                switch(eventType)
	                {
		                case XmlPullParser.START_DOCUMENT:
		                	Log.d(TAG, "Starting to parse XML document...");
		                	break;
		                case XmlPullParser.START_TAG:
		                	// An empty element has no text of its own
		                	text = "";
		                	if (tagName.equals(itemRootName))
		                	{
		                		// Got new element, with no nested entries left by a skipped one
		                		skipToNextItem = false;
		                		mCastingList.clear();
		                		mContentLangList.clear();
		                		mItemList.clear();
		                		mFareList.clear();
		                		mCategoryList.clear();
		                		currItem = new ContentValues();
		                		findAndSetAttributes(currItem, xpp, attribNames);
		                	}
		                	else if(tagName.equals(DESCRIPTION_ELEMENT))
		                	{
		                		// Got VOD description. Apply this directly to current VOD
		                		findAndSetAttributes(currItem, xpp, descAttribsNames);
		                	}
		                	else
		                	{
		                		// Check if this is a nested element and set the attribs in this case
		                		BaseXmlParser<? extends BaseDbjo> nestedParser = mParsers.get(tagName);
		                		if (nestedParser != null)
		                		{
		                			// A fresh set of values for each nested element. It is filled
		                			// from the start tag attributes and delivered on the matching
		                			// end tag.
		                			nestedItem = new ContentValues();
		                			nestedParser.findAndSetAttributes(nestedItem, xpp, nestedParser.getParseableAttribs());
		                		}
		                	}
		                	break;
		                case XmlPullParser.TEXT:
		                	// Keeps the last text seen since the last start tag.
		                	text = xpp.getText();
		                	break;
		                case XmlPullParser.END_TAG:
		                	if (skipToNextItem) break;
		                	
		                	BaseSpec.FieldSpec elementSpec = findElement(tagName, elementNames);
		                	if (elementSpec != null)
		                	{
		                		putField(elementSpec, text, currItem);
		                	}
		                	
		                	if (tagName.equals(itemRootName))
		                	{
		                    	// Element parsed: invoke listener with the composite VOD
		                    	onElementParsed(currItem);
		                	}
		                	else
		                	{
		                		BaseXmlParser<? extends BaseDbjo> nestedParser = mParsers.get(tagName);
		                		// Delivery goes through the nested parser's listener, which stamps
		                		// the parent id and appends to the matching list.
		                		if (nestedParser != null)
		                		{
		                			// Got nested parsed item. Invoke listener on this nested parser.
		                			nestedParser.onElementParsed(nestedItem);
		                		}
		                	}
	                }
	            }
            	catch(Exception ex)
            	{
            		// Errors are caught per event so one bad element does not abort the whole
            		// document.
            		Log.w(TAG, "Error in XML element, skipping item. Tag name: "+tagName, ex);
            		skipToNextItem = true;
            	}
	            
                // Kept outside the inner try. A failure while advancing ends parsing through the
                // outer catch.
                eventType = xpp.next();
            }
            
			if (mContinue)
        		Log.d(TAG, "Finished parsing");
			else
				Log.d(TAG, "Parsing interrupted");
        } 
        catch (Exception e) 
        {
        	// VODs already passed to the listener stay delivered when parsing stops here.
        	Log.w(TAG, "General error parsing XML", e);
        }
	}

	/**
	 * A generic implementation of the Parser listener interface that delivers the parsed nested
	 * elements to the list passed in the constructor of this class.
	 *
	 * @param <T> the base DBJO type of the list where the parsed elements are placed.
	 */
	private class NestedParserListener<T extends BaseDbjo> implements Parser.IParserListener<T>
	{
		final List<T> mList;
		NestedParserListener(List<T> list) 
		{
			mList = list;
		}
		
		/**
		 * Column added to every nested element to link it to its VOD.
		 */
		static final String PARENT_ID_COLNAME = "parentContentId";
		
		@Override
		public void onElementParsed(T element) 
		{
			// Nested elements seen before any id_content has been read are logged and dropped.
			if (mCurrentVodId != null)
			{
				// Mutates the element's own content values before it is kept.
				element.getContentValues().put(PARENT_ID_COLNAME, mCurrentVodId);
				mList.add(element);
				Log.d(TAG, "Element parsed: "+element);
			}
			else
			{
				Log.e(TAG, "ERROR: received element without parent VOD ID: "+element);
			}
		}
	}
}
