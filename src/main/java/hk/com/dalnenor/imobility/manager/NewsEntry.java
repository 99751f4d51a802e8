/*
 * A news headline record that round-trips through JSON so lists of entries can be stored as one
 * string. Equality depends on the news ID alone. The constructor turns a null ID into "" so equals
 * can compare IDs directly. Every conversion swallows its exceptions and returns null instead.
 */
package hk.com.dalnenor.imobility.manager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsEntry
{
	private String _publish_time = null;
	private String _headline = null;
	private String _news_id = "";
		
	@Override
	public boolean equals(Object o)
	{
		if(o == null)
			return false;
		NewsEntry _obj = (NewsEntry)o;
		// Two entries with the same ID but different headlines are equal, so list contains and
		// remove match on ID only.
		return (this._news_id.equals(_obj._news_id));
	}
	
	public String getPublishTime() { return this._publish_time; }
	public String getHeadline() { return this._headline;  }
	public String getNewsId() { return this._news_id; }
	
	/**
	 * The constructor is package-private, so entries are created only inside this package or
	 * through the parsing factories.
	 */
	NewsEntry(String __publish_time, String __headline, String __news_id)
	{
		_publish_time = __publish_time;
		_headline = __headline;

		if(__news_id == null)
			_news_id = "";
		else
			_news_id = __news_id;
	}
	
	public JSONObject toJSONObject()
	{
		JSONObject object = null;
		try
		{
			object = new JSONObject();
			object.put("publish_time", _publish_time);
			object.put("headline", _headline);
			object.put("news_id", _news_id);
		}
		catch(Exception e)
		{
			object = null;
		}

		return object;
	}
	
	public String toObjectString()
	{
		String _return_str = null;
		try
		{
			JSONObject _obj = new JSONObject();
			_obj.put("publish_time", _publish_time);
			_obj.put("headline", _headline);
			_obj.put("news_id", _news_id);
			_return_str = _obj.toString();
		}
		catch(Exception e)
		{
		}

		return _return_str;
	}
	
	public static NewsEntry fromObjectString(String _str)
	{
		NewsEntry _obj = null;
		try
		{
			JSONObject _json = new JSONObject(_str);
			// All three keys must be present. If any is missing, the result is null.
			_obj = new NewsEntry(_json.getString("publish_time"), _json.getString("headline"), _json.getString("news_id"));
		}
		catch(Exception e)
		{
		}

		return _obj;
	}
	
	
	public static NewsEntry fromJSONObject(JSONObject _obj)
	{
		NewsEntry _entry = null;
		try
		{
			_entry = new NewsEntry(_obj.getString("publish_time"), _obj.getString("headline"), _obj.getString("news_id"));
		}
		catch(Exception e)
		{
		}
		return _entry;
	}
	
	public static String arrayListToString(ArrayList<NewsEntry> _array)
	{
		String _return_str = null;
		JSONArray _outarray = null;
		try
		{
			_outarray = new JSONArray();
			for(NewsEntry n : _array)
			{
				// Entries are written in list order, each as an object with keys publish_time,
				// headline and news_id.
				_outarray.put(n.toJSONObject());
			}
			_return_str = _outarray.toString();
		}
		catch (Exception e)
		{
			_return_str = null;
		}
		return _return_str;
	}
			
	public static ArrayList<NewsEntry> arrayListFromString(String _str)
	{
		ArrayList<NewsEntry> _out_array = null;
		try
		{
			// If the whole string fails to parse, the result is null rather than a partial list.
			// An element that lacks a field becomes a null entry through fromJSONObject, while the
			// rest still load.
			JSONArray _array = new JSONArray(_str);
			_out_array = new ArrayList<NewsEntry>();
			
			for(int i=0;i<_array.length();i++)
			{
				_out_array.add(NewsEntry.fromJSONObject(_array.getJSONObject(i)));
			}
		}
		catch (Exception e)
		{
			_out_array = null;
		}

		return _out_array;
	}
}
