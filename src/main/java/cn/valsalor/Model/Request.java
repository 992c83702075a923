/*
 * Contract between callers and HttpUtil: toString supplies the encoded parameters, and the JSON,
 * plain-text or error outcome comes back through the setters.
 */
package cn.valsalor.Model;

import java.util.Map;

public  interface Request{
	public enum RequestStatus{
		FAILED(0),
		SUCCESS(200),
		;
		
		private int mValue;
		private RequestStatus(int value){
			mValue = value;
		}
		
		/**
		 * Exact match only, so SUCCESS.is(204) is false.
		 */
		public boolean is(int value){
			if( value == mValue){
				return true;
			}
			return false;
		}
		
		public int value(){
			return mValue;
		}
	}
	
    public void setType(final String type);
    public void setContent(final Map<String, String> map) throws Exception;
    public void setResponse(final String response) throws Exception;
    public void setResponseString(final String response) throws Exception;
    public int getStatus();
    public Object getData(); 
    public String toString();
    public boolean success();
    public String getErrorInfo();
    public void setErrorInfo(String errorInfo);
    
}
