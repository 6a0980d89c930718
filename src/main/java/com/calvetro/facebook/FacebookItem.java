/*
 * Models one Facebook feed entry, or one comment on an entry, and keeps the like and comment data
 * fetched from the Graph API. parseJSON fills the fields and an attribute map from a JSON record,
 * and the accessors read text, links and pictures from that map. like, unlike, comment and
 * downloadMoreComments call FacebookSDK and change local state only inside the response callbacks.
 * Serialize and Deserialize write and read the same fields in one fixed order, and comments nest
 * by recursing into this class. Equality, hashing and the comment set all rely on the item id.
 */
package com.calvetro.facebook;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookItem extends BaseItem implements Comparable<FacebookItem>
{
	private static final String TAG = "FacebookItem";
	
	/**
	 * Author of the item; getFullName, getProfilePicture and Serialize read it, and Serialize
	 * replaces null with an empty instance so a record always holds one.
	 */
	private FacebookSimpleItem from = null;
	private FacebookSimpleItem to = null;
	private ItemType type = ItemType.comment;
	private ArrayList<FacebookAction> actions = new ArrayList<FacebookItem.FacebookAction>(2);
    /**
     * totalLikes is the count reported by the server, while downloadedLikes holds only the likes
     * actually fetched, so the list can be shorter than the count.
     */
    private	int totalLikes = 0;
    private ArrayList<FacebookSimpleItem> downloadedLikes = new ArrayList<FacebookSimpleItem>(2);
    private int totalComments = 0;
    /**
     * A HashSet, so comments are deduplicated through equals and hashCode, which compare ids; a
     * re-downloaded comment with a known id is not added twice.
     */
    private HashSet<FacebookItem> downloadedComments = new HashSet<FacebookItem>(2);
    /**
     * Every JSON key that parseJSON does not handle itself lands here as a string, for example
     * name, description, message, caption, link, source, picture and object_id.
     */
    private HashMap<String, String> fbAttributes = new HashMap<String, String>(10);
    /**
     * Cached result of getPicture; once set, later calls return it whatever image size they ask
     * for.
     */
    private Enclosure picture = null;
    private Enclosure profilePicture = null;
    /**
     * Set while a more-comments request is in flight so that downloadMoreComments sends only one
     * at a time; both response callbacks clear it.
     */
    private boolean gettingMoreComments = false;
	/**
	 * Set by the like, unlike and comment success callbacks and exposed through isDirtyData.
	 */
	private boolean dirty = false;
	
    /**
     * Serialize stores type.ordinal() and Deserialize indexes values() with it, so reordering or
     * inserting constants changes what saved records decode to.
     */
    public enum ItemType
    {
    	album,
    	application,
    	checkin,
    	comment,
    	event,
    	friendList,
    	froup,
    	insights,
    	link,
    	message,
    	note,
    	page,
    	photo,
    	post,
    	review,
    	status,
    	subscription,
    	swf,
    	thread,
    	user,
    	video
    };
    
	@Override
	public String getTitle()
	{
		// Returns the empty string, never null, when the attribute is absent; the sibling getters
		// below follow the same pattern.
		String name = "";
		
		if(fbAttributes.containsKey("name")) name = fbAttributes.get("name");
		
		return name;
	}
	
	public String getAttribute(String attrName)
	{
		String value = "";
		
		if(fbAttributes.containsKey(attrName)) value = fbAttributes.get(attrName);
		
		return value;
	}
	
	@Override
	public String getAbstractText()
	{
		String desc = "";
		
		if(fbAttributes.containsKey("description")) desc = fbAttributes.get("description");
		
		return desc;
	}
	
	/**
	 * In Facebook, a story is an abstractText. Should refactor abstractText out...
	 */
	@Override
	public String getStoryText()
	{
		return getAbstractText();
	}
	
	public String getFullName()
	{
		return (from==null ? "" : from.name);
	}

	@Override
	public String getFullStoryLink()
	{
		String fullLink = getItemLink();
	
		if(fullLink != null && type==ItemType.photo && fullLink.startsWith("http://www.facebook"))
		{
			// ignore these
			fullLink = "";
		}
		
		return fullLink;
	}
	
	@Override
	public String getItemLink()
	{
		String link = "";
		
		// Videos prefer the source attribute over link; every other type tries link first and
		// falls back to source, and the result is the empty string when neither is present.
		if(type == ItemType.video)
		{
			link = fbAttributes.get("source");
			if(link != null) return link;
		}
	
		link = fbAttributes.get("link");
		
		if(link != null)
		{
			return link;
		}
		
		// this one is probably not valid
		if(type != ItemType.video)
		{
			link = fbAttributes.get("source");
			if(link != null) return link;
		}
		
		return "";
	}

	public String getMessage()
	{
		String msg = "";
		
		if(fbAttributes.containsKey("message")) msg = fbAttributes.get("message");
		
		return msg;
	}

	public String getCaption()
	{
		String msg = "";
		
		if(fbAttributes.containsKey("caption")) msg = fbAttributes.get("caption");
		
		return msg;
	}

	public int getDownloadedLikeCount()
	{
		return downloadedLikes.size();
	}
	
	public Iterator<FacebookSimpleItem> getDownloadedLikes()
	{
		return downloadedLikes.iterator();
	}
	
    public int getDownloadedCommentCount()
    {
    	return downloadedComments.size();
    }

    public ArrayList<FacebookItem> getDownloadedComments()
    {
    	// Sorts a copy of the set with compareTo, so the caller gets a fresh ordered list and the
    	// stored set is untouched.
    	ArrayList<FacebookItem> sortvehicle = new ArrayList<FacebookItem>(downloadedComments);
    	Collections.sort(sortvehicle);
    	
    	return sortvehicle;
    }

	@Override
	public BaseItem clone()
	{
		FacebookItem theClone = new FacebookItem();
		
		makecopy(theClone);
		
		return theClone;
	}

	@Override
	protected void makecopy(BaseItem dest)
	{
		// The clone receives the same list, set and map objects, not copies, so adding a like or
		// comment through either item is visible through both.
		super.makecopy(dest);
		FacebookItem destFB = (FacebookItem) dest;
		
		destFB.from = from;
		destFB.to = to;
		destFB.type = type;
		destFB.actions = actions;
	    destFB.totalLikes = totalLikes;
	    destFB.downloadedLikes = downloadedLikes;
	    destFB.totalComments = totalComments;
	    destFB.downloadedComments = downloadedComments;
	    destFB.fbAttributes = fbAttributes;
	    destFB.picture = picture;
	    destFB.profilePicture = profilePicture;
	}

	@Override
	public boolean equals(Object otherObj)
	{
		boolean result = false;
		
		if(otherObj instanceof FacebookItem)
		{
			// Two items are equal when their ids match, whatever their other fields hold; hashCode
			// below uses the same id.
			result = getId().equals(((FacebookItem) otherObj).getId());
		}
		
		return result;
	}

	@Override
	public int hashCode()
	{
		return this.getId().hashCode();
	}
	
	@Override
	public String getClassName()
	{
		return FacebookItem.class.getName();
	}

	@Override
	public boolean isFacebook()
	{
		return true;
	}

	public void like()
	{
		// Local state changes only after the server reports success: the callback appends the
		// current user as a like, bumps the total and notifies the cache.
		SimpleApiResponseHandler handler = new SimpleApiResponseHandler();
		handler.onSuccessRun(new Runnable()
		{
			@Override
			public void run()
			{
				// add my like to the downloaded likes
				FacebookSimpleItem myLike = new FacebookSimpleItem();
				myLike.id = FacebookSDK.getMyId();
				myLike.name = FacebookSDK.getMyName();
				downloadedLikes.add(myLike);
				totalLikes++;
				
				dirty = true;
				ItemsDataCache.getInstance().notifyPossibleChanges();
			}
		});
		
		FacebookSDK.postLike(getId(), handler);
	}

	public void unlike()
	{
		SimpleApiResponseHandler handler = new SimpleApiResponseHandler();
		handler.onSuccessRun(new Runnable()
		{
			@Override
			public void run()
			{
				// remove my like from the downloaded likes
				String myId = FacebookSDK.getMyId();
				// Removes only the first like whose id matches the current user, then lowers the
				// total by one.
				for(int i=0;i<downloadedLikes.size();i++)
				{
					FacebookSimpleItem like = downloadedLikes.get(i);
					if(like.id.equals(myId))
					{
						downloadedLikes.remove(i);
						break;
					}
				}
				totalLikes--;
				
				dirty = true;
				ItemsDataCache.getInstance().notifyPossibleChanges();
			}
		});
		FacebookSDK.deleteLike(getId(), handler);
	}
	
	public void deleteComment(String id)
	{
		// Sends the delete without touching downloadedComments or totalComments.
		FacebookSDK.deleteComment(id);
	}
	
	public void comment(final String message)
	{
		SimpleApiResponseHandler handler = new SimpleApiResponseHandler();
		handler.onSuccessRun(new Runnable()
		{
			@Override
			public void run()
			{
				// add a comment to downloaded comments
				FacebookItem	myComment = new FacebookItem();
				myComment.setItemId(String.valueOf(System.currentTimeMillis()));
				myComment.from = new FacebookSimpleItem();
				myComment.from.id = FacebookSDK.getMyId();
				myComment.from.name = FacebookSDK.getMyName();
				
				// msg
				myComment.fbAttributes.put("message", message);
				myComment.setTimestamp(System.currentTimeMillis());

				downloadedComments.add(myComment);
				totalComments++;
				dirty = true;
				
				ItemsDataCache.getInstance().notifyPossibleChanges();
			}
		});
		
		FacebookSDK.postComment(this, message, handler);
	}

	public boolean hasTo()
	{
		return (to!=null);
	}
	
	public String getToName()
	{
		return (to==null ? "" : to.name);
	}
	
	public boolean hasComments()
	{
		// These use the server totals, not the downloaded collections, so an item can report
		// comments or likes with none held locally.
		return (totalComments>0);
	}
	
	public int getTotalCommentCount()
	{
		return totalComments;
	}
	
	public int getTotalLikeCount()
	{
		return totalLikes;
	}
	
	public boolean isLiked()
	{
		return (totalLikes>0);
	}

	public boolean isLikedByMe()
	{
		// Returns true at the first downloaded like for which FacebookSDK.isItemLikedByCurrentUser
		// answers true; with no downloaded likes the result is false even if totalLikes is above
		// zero.
		for(FacebookSimpleItem item : downloadedLikes)
		{
			if(FacebookSDK.isItemLikedByCurrentUser(item.id))
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isDirtyData()
	{
		return dirty;
	}

	@Override
	public boolean isVideo()
	{
		return (type==ItemType.video || type==ItemType.swf);
	}

	@Override
	public boolean isYouTube()
	{
		// need to expand this to get other video types ... this will just get FB
		return isVideo();
	}
	
	@Override
	public Enclosure getArticleImage()
	{
		// Asks for the normal size, but a picture cached by an earlier call is returned unchanged.
		return getPicture(FacebookSDK.IMAGE_SIZE.normal);
	}
	
	/**
	 * Picks the first rule that applies to the picture attribute and falls back to object_id when
	 * none does; each successful path caches the enclosure, adds it to the item and returns it,
	 * and the result is null when nothing applies or an exception occurs.
	 */
	public Enclosure getPicture(FacebookSDK.IMAGE_SIZE type)
	{
		try
		{
			if(picture != null) return picture;
			
			String picUrl = fbAttributes.get("picture");
			
			if(picUrl != null)
			{
				// A direct photos host URL is switched to the _n variant, for example
				// ..._123_s.jpg becomes ..._123_n.jpg; other suffixes pass through as they are.
				if (picUrl.startsWith("http://photos"))
				{
					// switch to the normal size - "_n"
					if(picUrl.endsWith("_s.jpg"))
					{
						picUrl = picUrl.replace("_s.jpg", "_n.jpg");
					}
					else if(picUrl.endsWith("_q.jpg"))
					{
						picUrl = picUrl.replace("_q.jpg", "_n.jpg");
					}
					picture = new Enclosure("image-direct", picUrl, getId());
					
					addEnclosure(picture);
					
					return picture;
				}
				else if(!picUrl.contains(SAFE_IMAGE) && picUrl.endsWith(".jpg"))
				{
					// this is more than likely exactly what the code above would do anyway...
					picture = new Enclosure("image-direct", picUrl, getId());
					
					addEnclosure(picture);

					return picture;
				}
				else // some other photo that wasn't safe image or a jpg
				{
					// Is it safe_image.php? ... try to derive picture from this ...
					int indexSrcParam = picUrl.indexOf(SRC_PARAM);
					
					if( picUrl.contains(APP_FULL_PROXY) && indexSrcParam != -1)
					{
						int upToSrcParamValue = indexSrcParam+SRC_PARAM.length();
						StringBuilder sb = new StringBuilder();
						sb.append(picUrl.substring( 0, upToSrcParamValue ));
						
						int indexAmp = picUrl.indexOf("&", upToSrcParamValue);
						
						if(indexAmp != -1)
						{
							String srcValueEncoded = picUrl.substring(upToSrcParamValue, indexAmp);
							sb.append(URLDecoder.decode(srcValueEncoded));
							sb.append(picUrl.substring(indexAmp));
						}
						else
						{
							String srcValueEncoded = picUrl.substring(upToSrcParamValue);
							sb.append(URLDecoder.decode(srcValueEncoded));
						}
						
						picture = new Enclosure("image-direct", sb.toString(), getId());
						
						addEnclosure(picture);

						return picture;
					}

					int indexUrlParam = picUrl.indexOf(URL_PARAM);
					
					if(indexUrlParam != -1)
					{
						String url = picUrl.substring(indexUrlParam+URL_PARAM.length());
						
						int indexEndOfParam = url.indexOf("&");
						
						if(indexEndOfParam != -1)
						{
							url = url.substring(0, indexEndOfParam);
						}
						
						String decodedUrl = URLDecoder.decode(url);
						picture = new Enclosure("image-direct", decodedUrl, getId());
						
						addEnclosure(picture);
						
						return picture;
					}
				}
			}
			
			// Reached when there is no picture attribute or none of the rules above matched; the
			// requested size is used only here.
			String objectId = fbAttributes.get(OBJECTID);
			
			if(objectId != null)
			{
				picture = new Enclosure("image-direct", FacebookSDK.constructPictureURL(objectId, type), getId());
				
				addEnclosure(picture);
				
				return picture;
			}
		}
		catch (Exception ex)
		{
			Diagnostics.e(TAG, ex);
		}
		
		return null;
	}

	public Enclosure getProfilePicture(FacebookSDK.IMAGE_SIZE pictureType)
	{
		// Built lazily from the author id and cached; returns null when the author or its id is
		// missing or empty, and it is not added to the enclosures.
		if(profilePicture != null) return profilePicture;
		
		if(from!=null && from.id!=null && from.id.length()>0)
		{
			profilePicture = new Enclosure("image-direct", FacebookSDK.constructPictureURL(from.id, pictureType), getId());
		}

		return profilePicture;
	}

	/**
	 * Only photo items with set= in their link trigger a request; a missing link throws inside the
	 * try and is only logged.
	 */
	protected void requestPhotoAlbum()
	{
		try
		{
			if (type==ItemType.photo)
			{
				String link = fbAttributes.get(LINK);
	
				int setIndex = link.indexOf("set=");
				
				if (setIndex!=-1)
				{
					// Skips set= and the two characters after it, so for ...&set=a.123.456 the id
					// starts at 123 and ends at the next dot, giving album id 123 and the request
					// path 123/photos.
					setIndex += "set=".length()+2; // plus 2 is because the album is always specified by set=aXXXX or subsequent 'a's
					int dotIndex = link.indexOf(".", setIndex);
					if(dotIndex == -1) dotIndex = link.length();
					
					String albumId = link.substring(setIndex, dotIndex);
					Diagnostics.v(TAG," found album id:"+albumId);
					
					StringBuilder sb = new StringBuilder(albumId).append("/").append("photos");

					PostBundle params = new PostBundle();
					params.setLimit(20);
					
					FacebookSDK.request(sb.toString(), params.getBundle(), new FacebookResultsListener()
					{
						
						@Override
						public void onFacebookResponse(String response, boolean isDeltaResponse)
						{
							boolean enclosureAdded = false;
							
							try
							{
								// we can do this better by managing a hashset of item ids ...
								HashSet<String> currentEnclosureUrls = new HashSet<String>();
								if(enclosures != null && enclosures.size()>0)
								{
									for(Enclosure enc : enclosures)
									{
										currentEnclosureUrls.add(enc.getUrl());
									}
								}
								
								// this one returns data with an array of images ...
								// .. getting only 1 ... and some are repeats ..
								
								if(Diagnostics.getInstance().isEnabled(3))
								{
									Diagnostics.i(TAG, response);
								}
								JSONObject object = new JSONObject(response);
								JSONArray data = object.getJSONArray("data");
								
								for(int index=0;index<data.length();index++)
								{
									JSONObject dataRecord = (JSONObject)data.get(index);
									
									String comment = null;
									
									// get the name
									if( dataRecord.has("name"))
									{
										comment = dataRecord.getString("name"); 
									}
									
									// get all the images
									if(dataRecord.has("images"))
									{
										JSONArray images = dataRecord.getJSONArray("images");
										
										// Takes only the first image in a record whose source
										// contains _n.jpg; if that URL is already present the
										// record is skipped and no other size is tried.
										for(int j=0;j<images.length();j++)
										{
											JSONObject imageData = images.getJSONObject(j);
											if(imageData.has("source"))
											{
												String photoUrl = imageData.getString("source");
												
												if(photoUrl.contains("_n.jpg"))
												{
													if(currentEnclosureUrls.contains(photoUrl))
													{
														// already added
														break;
													}
													
													Enclosure photo = new Enclosure("image-direct", photoUrl, getId());
													if(comment != null)
													{
														// The photo's name, when present, becomes the
														// enclosure content.
														photo.setContent(comment);
													}
													addEnclosure(photo);
	
													enclosureAdded = true;
													currentEnclosureUrls.add(photoUrl);
													
													break;
												}
											}
										}
									}
								}
							}
							catch(Exception ex)
							{
								Diagnostics.e(TAG, ex);
							}
							
							// The owning bookmark is marked dirty only when at least one photo was
							// attached; an error callback does nothing.
							if(enclosureAdded)
							{
								BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getBookmarkId());
								if(bItem != null)
								{
									bItem.SetDirty();
								}
							}
						}
						
						@Override
						public void onFacebookError()
						{
						}
					});
				}
			}
		}
		catch(Exception ex)
		{
			Diagnostics.e(TAG, ex);
		}
	}

	public boolean shouldDownloadMoreComments()
	{
		// Same test that downloadMoreComments applies before it sends a request.
		return (totalComments>downloadedComments.size() && gettingMoreComments == false);
	}
	
	public void downloadMoreComments(final SimpleApiResponseHandler listener)
	{
		if(totalComments>downloadedComments.size() && gettingMoreComments == false)
		{
			// Works out where the next block of 20 comments begins, counting the comments already
			// held. For 50 total and 5 held: 50-5-20+5 = 30. For 50 total and 20 held: 50-20-20+0
			// = 10. For 30 total and 25 held the value is -10, and Math.max below turns it into 0.
			int offset = totalComments - downloadedComments.size() - 20 + (downloadedComments.size() % 20);
			
			gettingMoreComments = true;
			
			FacebookSDK.requestMoreComments(this, new FacebookResultsListener()
			{
				@Override
				public void onFacebookResponse(String response, boolean isDeltaResponse)
				{
					boolean addedComments = false;
					
					try
					{
						if(Diagnostics.getInstance().isEnabled(3))
						{
							Diagnostics.i(TAG, response);
						}
						JSONObject object = new JSONObject(response);
						JSONArray data = object.getJSONArray("data");
						
						for(int index=0;index<data.length();index++)
						{
							FacebookItem comment = new FacebookItem();
							
							comment.parseJSON((JSONObject) data.get(index));
							
							// add returns false for a comment whose id is already held, so only
							// new ones count toward addedComments.
							if(downloadedComments.add(comment))
							{
								addedComments = true;
								Diagnostics.v(TAG, "added fb comment "+comment);
							}
						}
						
						// Raises the total to match when more comments are held than the server
						// count, so shouldDownloadMoreComments stops asking.
						if(downloadedComments.size()>totalComments)
						{
							// this can happen when new comments come in later in the stream ...
							totalComments = downloadedComments.size();
						}
					}
					catch (Exception ex)
					{
						Diagnostics.e(TAG, ex);
					}
					finally
					{
						// The in-flight flag is cleared on success and on a parse failure alike,
						// but the bookmark and the listener are told only when comments were
						// actually added.
						gettingMoreComments = false;
						if(addedComments)
						{
							BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getBookmarkId());
							if(bItem != null)
							{
								bItem.SetDirty();
							}
							
							if(listener != null)
							{
								listener.onFacebookResponse("", false);
							}
						}
					}
				}
				
				@Override
				public void onFacebookError()
				{
					Diagnostics.e(TAG, "moreCommentsListener::onFacebookError");
	
					// Clears the flag so a later call can retry, then forwards the error to the
					// listener.
					gettingMoreComments = false;
					
					if(listener != null)
					{
						listener.onFacebookError();
					}
				}
	    	}, 20, Math.max(0, offset));
		}
	}
	
	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{		
		// The read order here must mirror Serialize field for field; any change on one side needs
		// the same change on the other, or the rest of the stream is misread.
		setItemId(reader.readUTF());
		setBookmarkId(reader.readUTF());
		setTimestamp(reader.readLong());
		
		from = new FacebookSimpleItem();
		from.Deserialize(reader, version);
		
		// Reads the stored ordinal and indexes values() with it; see ItemType.
		type = ItemType.values()[reader.readInt()];
		
		// message:html text
		int bytecount = reader.readInt();
		// A zero length means the item had no HTML text; both sides use the platform default
		// charset for these bytes.
		if(bytecount > 0)
		{
			byte[] buffer = new byte[bytecount];
			reader.readFully(buffer);
			String htmlText = new String(buffer);
			setHtmlText(htmlText);
		}
		
		// actions
		int i;
		int actionCount = reader.readInt();
		for(i=0;i<actionCount;i++)
		{
			FacebookAction action = new FacebookAction();
			action.Deserialize(reader, version);
			actions.add(action);
		}

		totalLikes = reader.readInt();
		
		// downloaded likes
		int likesCount = reader.readInt();
		for(i=0;i<likesCount;i++)
		{
			FacebookSimpleItem like = new FacebookSimpleItem();
			like.Deserialize(reader, version);
			downloadedLikes.add(like);
		}
		
		totalComments = reader.readInt();
		
		// store the comments
		int commentCount = reader.readInt();
		// Each comment is a full FacebookItem read recursively with the same layout.
		for(i=0;i<commentCount;i++)
		{
			FacebookItem comment = new FacebookItem();
			comment.Deserialize(reader, version);
			downloadedComments.add(comment);
		}
		
		//attribs
		int attributeCount = reader.readInt();
		for(i=0;i<attributeCount;i++)
		{
			String name = reader.readUTF();
			String value = reader.readUTF();
			fbAttributes.put(name, value);
		}
		
		// other enclosures
		int count = reader.readInt();
		if(count>0)
		{
			enclosures = new ArrayList<Enclosure>();
			for(i=0;i<count;i++)
			{
				Enclosure item = new Enclosure();
				item.Deserialize(reader, version);
				item.setBookmark(getBookmarkId());
				
				addEnclosure(item);
			}
		}
		
		return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		// Fields are written in the order Deserialize reads them: ids, timestamp, author, type,
		// HTML text, actions, likes, comments, attributes, enclosures.
		writer.writeUTF(getId());
		writer.writeUTF(getBookmarkId());
		writer.writeLong(getTimestampLong());
		
		if(from==null) from = new FacebookSimpleItem();
		from.Serialize(writer);
		
		writer.writeInt(type.ordinal());
		
		// msg:html text
		if(getHtmlText().length() > 0)
		{
			byte[] bytes = getHtmlText().getBytes();
			writer.writeInt(bytes.length);
			writer.write(bytes);
		}
		else
		{
			writer.writeInt(0);
		}
		
		//actions
		int actionCount = actions.size();
		writer.writeInt(actionCount);
		for(FacebookAction anAction : actions)
		{
			anAction.Serialize(writer);
		}
		
		writer.writeInt(totalLikes);
		
		// downloaded likes
		int likesCount = downloadedLikes.size();
		writer.writeInt(likesCount);
		for(FacebookSimpleItem aSimpleItem : downloadedLikes)
		{
			aSimpleItem.Serialize(writer);
		}
		
		writer.writeInt(totalComments);

		// downloaded comments
		int commentCount = downloadedComments.size();
		writer.writeInt(commentCount);
		for(FacebookItem aComment : downloadedComments)
		{
			aComment.Serialize(writer);
		}

		//attribs
		int attributeCount = fbAttributes.size();
		writer.writeInt(attributeCount);
		// Attributes are written as key and value pairs; map order is irrelevant because
		// Deserialize puts them back into a map.
		Iterator<String> keys = fbAttributes.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			
			writer.writeUTF(key);
			writer.writeUTF(fbAttributes.get(key));
		}

		// other enclosures
		if(enclosures!=null)
		{
			int count = enclosures.size();
			writer.writeInt(count);
			for(int i=0;i<count;i++)
			{
				enclosures.get(i).Serialize(writer);
			}
		}
		else
		{
			writer.writeInt(0);
		}

		return true;
	}
	
	/**
	 * Handles the from, to, id, actions, likes, comments, times and type keys itself and stores
	 * every other key as a string attribute. Parsed actions, likes and comments are appended to
	 * the existing collections, not replacing them.
	 */
	public void parseJSON(JSONObject rootObject) throws JSONException
	{
		JSONArray names = rootObject.names();
		int size = names.length();
		
		for(int i=0; i<size; i++)
		{
			String attrName = names.getString(i);
			
			if(attrName.equals(FROM))
			{
				JSONObject fromObject = rootObject.getJSONObject(FROM);
				
				// parse the from attribute...
				FacebookSimpleItem from = new FacebookSimpleItem();
				
				from.parseJSON(fromObject);
				this.from = from;
			}
			else if(attrName.equals(TO))
			{
				JSONObject fromObject = rootObject.getJSONObject(TO);
				
				// parse the to attribute...
				FacebookSimpleItem to = new FacebookSimpleItem();
				
				to.parseJSON(fromObject);
				this.to = to;
			}
			else if(attrName.equals("id"))
			{
				setItemId(FacebookUtil.getJSONString(rootObject, "id"));
			}
			else if(attrName.equals(ACTIONS))
			{
				// A failure while parsing actions, likes or comments is logged and parsing of the
				// remaining keys goes on.
				try
				{
					JSONArray actions = rootObject.getJSONArray(ACTIONS);
					int numActions = actions.length();
					
					for(int j=0;j<numActions;j++)
					{
						JSONObject actionObject = actions.getJSONObject(j);
						
						FacebookAction action = new FacebookAction();
						action.name = FacebookUtil.getJSONString(actionObject, "name");
						action.url = FacebookUtil.getJSONString(actionObject, LINK);
						
						this.actions.add(action);
					}
				}
				catch(Exception ex)
				{
					Diagnostics.e(TAG,"unable to parse FB actions");
				}
			}
			else if(attrName.equals(LIKES))
			{
				try
				{
					// Likes may come as an object carrying a count and an optional data array, or
					// as a bare integer count.
					Object likesObject = rootObject.get(LIKES);
					if(likesObject instanceof JSONObject)
					{
						totalLikes = ((JSONObject)likesObject).getInt(COUNT);
						
						if(((JSONObject)likesObject).has(DATA))
						{
							JSONArray likesData = ((JSONObject)likesObject).getJSONArray(DATA);
							
							for(int j=0;j<likesData.length();j++)
							{
								JSONObject likeObject = (JSONObject)likesData.get(j);
								
								FacebookSimpleItem likeItem = new FacebookSimpleItem();
								likeItem.parseJSON(likeObject);
								
								downloadedLikes.add(likeItem);
							}
						}
					}
					else if(likesObject instanceof Integer)
					{
						totalLikes = (Integer)likesObject;
					}
				}
				catch(Exception ex)
				{
					Diagnostics.e(TAG,"unable to parse FB likes");
				}
			}
			else if(attrName.equals(COMMENTS))
			{
				try
				{
					// Comments follow the same two shapes as likes, and each comment record is
					// parsed recursively into its own FacebookItem.
					Object commentsObject = rootObject.get(COMMENTS);
					if(commentsObject instanceof JSONObject)
					{
						totalComments = ((JSONObject)commentsObject).getInt(COUNT);
						
						if(((JSONObject)commentsObject).has(DATA))
						{
							JSONArray commentsData = ((JSONObject)commentsObject).getJSONArray(DATA);
							
							for(int j=0;j<commentsData.length();j++)
							{
								JSONObject likeObject = (JSONObject)commentsData.get(j);
								
								FacebookItem commentItem = new FacebookItem();
								commentItem.parseJSON(likeObject);
								downloadedComments.add(commentItem);
							}
						}
					}
					else if(commentsObject instanceof Integer)
					{
						totalComments = (Integer)commentsObject;
					}
				}
				catch(Exception ex)
				{
					Diagnostics.e(TAG,"unable to parse FB Comments");
				}
			}
			else if(attrName.equals(UPDATED_TIME))
			{
				// don't care (for now)
			}
			else if(attrName.equals(CREATED_TIME))
			{
				// parse it and use as timestamp
				setTimestamp(Utils.ParseTimestamp(FacebookUtil.getJSONString(rootObject, CREATED_TIME)).getTime());
			}
			else if(attrName.equals(TYPE))
			{
				try
				{
					// do this because facebook sometimes passes back a type that is outside
					// of what we use ..
					type = ItemType.valueOf(FacebookUtil.getJSONString(rootObject, attrName));
				}
				catch(Exception ex)
				{
					Diagnostics.e(TAG, ex);
					type = ItemType.status;
				}
			}
			else
			{
				fbAttributes.put(attrName, FacebookUtil.getJSONString(rootObject, attrName));
			}
		}
		
		// The album photo logic kicks in here, because it seems that the JSONObject can be parsed
		// through multiple times ... and we don't want to repeat downloading of photos ...
		requestPhotoAlbum();
	}
	
	/**
	 * JSON keys and URL fragments used by parseJSON, getPicture and requestPhotoAlbum.
	 */
	private static final String OBJECTID = "object_id";
	private static final String FROM = "from";
	private static final String TO = "to";
	private static final String ACTIONS = "actions";
	private static final String CREATED_TIME = "created_time";
	private static final String UPDATED_TIME = "updated_time";
	private static final String LIKES = "likes";
	private static final String COUNT = "count";
	private static final String DATA = "data";
	private static final String TYPE = "type";
	private static final String COMMENTS = "comments";
	private static final String LINK = "link";
	private static final String SOURCE = "source";
	private static final String PICTURE = "picture";
	private static final String HTTP_PHOTOS = "http://photos";  // varagiant that doesn't use those annoying proxy surrogate paths ...
	
	private static final String SAFE_IMAGE = "safe_image.php";
	private static final String APP_FULL_PROXY = "app_full_proxy.php";
	private static final String SRC_PARAM = "&src=";
	private static final String URL_PARAM = "&url=";
	
	/**
	 * One entry of the item's actions array, holding a name and a link URL; its two fields are
	 * written and read as UTF strings in the same order.
	 */
	public class FacebookAction
	{
		String name;
		String url;
		
		public boolean Serialize(DataOutputStream writer) throws IOException
		{
			writer.writeUTF(name);
			writer.writeUTF(url);
		
			return true;
		}

		public boolean Deserialize(DataInputStream reader, int version) throws IOException
		{
			name = reader.readUTF();
			url = reader.readUTF();
			
			return true;
		}	
	}

	/**
	 * Sorts by timestamp, newest first for non-comment items. When the receiver is a comment the
	 * signs flip: a comment at 100 compared with one at 200 yields -1, so comments sort oldest
	 * first. Equal timestamps give 0.
	 */
	@Override
	public int compareTo(FacebookItem other)
	{
		// always put comments at the bottom
		int lesserVal = -1;
		int greaterVal = 1;
		
		if(type == ItemType.comment)
		{
			lesserVal = 1;
			greaterVal = -1;
		}
		
		long otherUpdated = other.getTimestampLong();
		
		return (otherUpdated < getTimestampLong() ? lesserVal : otherUpdated > getTimestampLong() ? greaterVal : 0);
	}
}
