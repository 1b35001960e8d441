/*
 * Background task that serializes one MakeOrderReq to JSON, posts it to the make-order endpoint
 * and parses the reply into MakeOrderRsp; onPostExecute is empty.
 */
package tp.device.coffee.task;

import android.os.AsyncTask;

import coffee.shop.po.request.MakeOrderReq;
import coffee.shop.po.response.MakeOrderRsp;

import com.clib.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tp.device.CoffeeConstants;

public class MakeOrderAsyncTask extends AsyncTask<MakeOrderReq, Integer, MakeOrderRsp>
{
	private String TAG=MakeOrderAsyncTask.class.getSimpleName();
	
	@Override
	protected MakeOrderRsp doInBackground(MakeOrderReq... req)
	{
		try
		{
			String reqContent=new Gson().toJson(req[0]);
			String content=HttpClientUtil.httpPostUTF8Content(CoffeeConstants.ASS_API.MAKE_ORDER, null, reqContent);
			
			GsonBuilder gb=new GsonBuilder();
			MakeOrderRsp rsp=gb.disableHtmlEscaping().create().fromJson(content, MakeOrderRsp.class);
			return rsp;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure in serializing, sending or parsing yields null instead of a response, so
			// callers must check for it.
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(MakeOrderRsp rsp)
	{
		
	}
}
