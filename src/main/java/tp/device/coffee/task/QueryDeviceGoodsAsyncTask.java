/*
 * Background task that takes a feed id as its first argument, wraps it in a QueryDeviceGoodsReq,
 * posts it as JSON to the device-goods endpoint and parses the reply into QueryDeviceGoodsRsp.
 */
package tp.device.coffee.task;

import android.os.AsyncTask;

import coffee.shop.po.request.QueryDeviceGoodsReq;
import coffee.shop.po.response.QueryDeviceGoodsRsp;

import com.clib.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tp.device.CoffeeConstants;

public class QueryDeviceGoodsAsyncTask extends AsyncTask<String, Integer, QueryDeviceGoodsRsp>
{
	private String TAG=QueryDeviceGoodsAsyncTask.class.getSimpleName();
	@Override
	protected QueryDeviceGoodsRsp doInBackground(String... args)
	{
		try
		{
			QueryDeviceGoodsReq req=new QueryDeviceGoodsReq();
			// With no argument, args[0] throws and the catch below returns null.
			req.setFeedId(args[0]);
			
			String reqContent=new Gson().toJson(req);
			String content=HttpClientUtil.httpPostUTF8Content(CoffeeConstants.ASS_API.QUERY_DEVICE_GOODS, null, reqContent);
			
			GsonBuilder gb=new GsonBuilder();
			// Date fields in the reply are parsed with this pattern, day then 24-hour time; text
			// in another layout makes parsing throw, and the catch turns that into a null result.
			QueryDeviceGoodsRsp rsp=gb.disableHtmlEscaping().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(content, QueryDeviceGoodsRsp.class);
			
			return rsp;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(QueryDeviceGoodsRsp rsp)
	{
		if(rsp!=null)
		{
			rsp.getErrcode();
		}
	}
}
