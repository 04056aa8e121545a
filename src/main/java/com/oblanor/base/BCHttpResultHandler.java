/*
 * Parses a server reply with fastjson, as an object when it starts with '{' and as an array
 * otherwise. It answers the checks BCHttpService makes in turn: a 401 status, a false op_result,
 * and then the result itself. Only object replies can signal a login failure or an error.
 */
package com.oblanor.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class BCHttpResultHandler {
	private JSON jsonValue; 
		
	public BCHttpResultHandler(String jsonString)
	{
		// An empty string throws StringIndexOutOfBoundsException here; callers trim first so
		// leading whitespace does not send an object to parseArray.
		if('{' == jsonString.charAt(0))
		{
			jsonValue = JSON.parseObject(jsonString);
		}
		else
		{
			jsonValue = JSON.parseArray(jsonString);
		}
	}
	
	public boolean illegalLogin()
	{
		return ((jsonValue instanceof JSONObject) && (((JSONObject)jsonValue).getIntValue("status") == 401));
	}
	
	public boolean hasError()
	{
		boolean error = false;
		
		if(jsonValue instanceof JSONObject)
		{
			JSONObject jsonObj = (JSONObject)jsonValue;
			
			if(jsonObj.containsKey("op_result"))
			{
				// A missing op_result counts as success; only an explicit false marks an error.
				error = !(jsonObj.getBooleanValue("op_result"));
			}
		}
		
		return error;
	}
	
	public String getErrorDescription()
	{
		return (jsonValue instanceof JSONObject) ? ((JSONObject)jsonValue).getString("total_error") : null;
	}
	
	public JSON getResult()
	{
		return jsonValue;
	}
}
