/*
 * Background task that serializes one ApplyRefundReq to JSON, posts it to the refund endpoint and
 * parses the reply into the generic TPResponse; onPostExecute is empty.
 */
package tp.device.coffee.task;

import android.os.AsyncTask;

import coffee.shop.po.request.ApplyRefundReq;

import com.clib.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tp.ass.device.web.response.TPResponse;
import tp.device.CoffeeConstants;

public class RefundApplyAsyncTask extends AsyncTask<ApplyRefundReq, Integer, TPResponse>
{
	private String TAG=RefundApplyAsyncTask.class.getSimpleName();
	@Override
	protected TPResponse doInBackground(ApplyRefundReq... req)
	{
		try
		{
			String reqContent=new Gson().toJson(req[0]);
			String content=HttpClientUtil.httpPostUTF8Content(CoffeeConstants.ASS_API.APPLY_REFUND, null, reqContent);
			
			GsonBuilder gb=new GsonBuilder();
			TPResponse rsp=gb.disableHtmlEscaping().create().fromJson(content, TPResponse.class);
			
			return rsp;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Failures in building, sending or parsing all end here with null, so a null result
			// does not tell the caller which step failed.
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(TPResponse rsp)
	{
		
	}
}
