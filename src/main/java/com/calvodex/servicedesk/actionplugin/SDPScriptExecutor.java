/*
 * Runs a configured external script as an operating-system process for an action and turns what it
 * prints into a result JSON. The command line is read from the executor file and given the
 * configured arguments. It is then split on spaces into an argument array, and $-placeholders in
 * that array are replaced with file paths, inline JSON, the helpdesk id, the handshake key or
 * entity field values. The process starts in the custom_scripts directory with stderr sent to a
 * temp file. When enabled, a single-thread executor bounds the wait by a timeout read from global
 * config and cached in a static field. The result comes from the JSON file the script was given,
 * from stdout, or from stderr, and temp files, streams and the executor are cleaned up in finally.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPScriptExecutor extends DefaultActionInterface {

	private static Logger logger  = Logger.getLogger(SDPScriptExecutor.class.getName());
	/**
	 * Null means the timeout has not been loaded yet; once set it is reused for every later call.
	 */
	private static Long scriptExecutionTimeout = null;
	
	
	public static Long getScriptExecutionTimeout() {
		if (scriptExecutionTimeout == null ) {
			// The default is set before the lookup, so a lookup that throws or returns a
			// non-numeric value leaves 60 seconds in place.
			scriptExecutionTimeout = 60l;
			try {
				scriptExecutionTimeout = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_TIMEOUT", "BUSINESS_RULE_SCRIPT"));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occured when trying to get Global config value for param MAX_TIMEOUT and "
						+ "category BUSINESS_RULE_SCRIPT.Hence setting default timeout as 60s");
				e.printStackTrace();
			}
		}
		return scriptExecutionTimeout;
	}

	
	@Override
	public JSONObject execute(ExecutorData executorData) throws Exception {
		// Plain ExecutorData is wrapped, so the script-specific fields below can always be read.
		ExternalActionExecutorData scriptExecutorData = executorData instanceof ExternalActionExecutorData ? 
				(ExternalActionExecutorData)executorData : new ExternalActionExecutorData(executorData);
		
		HashMap additionalProps=executorData.getAdditionalProps();
		String scriptFileName= scriptExecutorData.scriptName;

		// When the executor file is missing, a failure result is returned and no process is
		// started; only the message's home directory depends on the license type.
		if(!CommonUtil.getInstance().isExecutorFileExist(scriptFileName))
        {
           JSONObject json=new JSONObject();
           json.put("result","failure");
           if(ServiceDeskUtil.isSCPLicense()) {
        	   json.put("message", scriptFileName+" Not available in scp_home/integration/custom_scripts/executor_files directory");
           }else {
        	   json.put("message", scriptFileName+" Not available in sdp_home/integration/custom_scripts/executor_files directory");
           }
           return json;
        }
		
		// From here on scriptFileName holds the file's content, which is the command line, not the
		// file name.
		scriptFileName=CommonUtil.getInstance().getExecutorFileContent(scriptFileName);
		scriptFileName = scriptFileName.trim();
		String separator = File.separator;
		String jsonFilePath = null;
		Boolean isJsonFilePathExists = false;
		String base_path = SDDataManager.getInstance().getRootDir()+"integration"+File.separator+"custom_scripts";
		JSONObject object;
		JSONObject entityJson = executorData.getDataJSON();
		JSONObject diffJson = executorData.getDiffJSON();
		JSONObject htmlDataJson=executorData.getHtmlDataJson();
		String module= scriptExecutorData.module;
		Boolean useScriptTimeout = scriptExecutorData.useScriptTimeout;
		ExecutorService executorService = null; 
		Process proc=null;
		File errorFile = null;

		
		
		
		if(additionalProps.containsKey("arguments"))
		{
			JSONArray arguments=(JSONArray)additionalProps.get("arguments");
		
			// Arguments are appended with single spaces and later split on spaces, so an argument
			// "a b" reaches the process as two arguments.
			for(int iter=0;iter<arguments.length();iter++)
			{
		
			String arg=arguments.getString(iter);
			scriptFileName=scriptFileName+" "+arg;
			}
		}
		
		
		try
		{	
			String output="";
			BufferedReader reader;
			File dir;
			ProcessBuilder pb;
			boolean isProcessCompleted = false;
			String actionName = "-";
			try
			{
				dir = new File(base_path);
				// The argument array is split once, here; replaceInArgs edits it in place and the
				// process is started from it. scriptFileName is only a joined copy, used for the
				// contains checks and for logging.
				String[] commandArgs = scriptFileName.trim().split(" ");
								
				// both $COMPLETE_JSON_FILE and $COMPLETE_V3_JSON_FILE are replaced by the JSON file path
				if(scriptFileName.contains("$COMPLETE_JSON_FILE") || scriptFileName.contains("$COMPLETE_V3_JSON_FILE"))
				{	
					String id=null;
					// id stays null when the entity has neither key, and the null is passed on to
					// createJSONFile.
					if(entityJson.has("WORKORDERID"))
					{
					id=(String)entityJson.get("WORKORDERID");
					}
					else if(entityJson.has("id"))
					{
						id=entityJson.get("id").toString();
					}
					
					// A path already supplied by the caller is reused; otherwise a new JSON file
					// is written.
					jsonFilePath = scriptExecutorData.completeJSONFilePath;
					if(jsonFilePath==null)
					{
						jsonFilePath = JSONUtil.getInstance().createJSONFile(id,entityJson,diffJson, scriptExecutorData.getAdditionalProps());
					}	
					jsonFilePath=jsonFilePath.replace("\\","/");
										
					// On Windows the path is wrapped in literal double quotes inside its argument.
					if(System.getProperty("os.name").indexOf("Windows")!=-1)
					{
						logger.log(Level.FINE, "jsonFilePath::::::::: {0} ", jsonFilePath);
						scriptFileName=replaceInArgs(commandArgs,"\\$COMPLETE_JSON_FILE",Matcher.quoteReplacement("\""+jsonFilePath+"\""));
						scriptFileName=replaceInArgs(commandArgs,"\\$COMPLETE_V3_JSON_FILE",Matcher.quoteReplacement("\""+jsonFilePath+"\""));
					}
					else
					{
						logger.log(Level.FINE, "jsonFilePath::::::::: {0} ", jsonFilePath);
						scriptFileName=replaceInArgs(commandArgs,"\\$COMPLETE_JSON_FILE",Matcher.quoteReplacement(jsonFilePath));
						scriptFileName=replaceInArgs(commandArgs,"\\$COMPLETE_V3_JSON_FILE",Matcher.quoteReplacement(jsonFilePath));
					}
					isJsonFilePathExists = true ;
				} 
				
				// The helpdesk id is only filled in for change, task and project; when none is
				// set, the placeholder stays as written.
				if(("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) && scriptFileName.contains("$HELPDESK_ID")) {
					Long helpdeskId = MDHThreadLocal.getHelpdesk();
					if(helpdeskId != null) {
						scriptFileName = replaceInArgs(commandArgs, "\\$HELPDESK_ID", Matcher.quoteReplacement(helpdeskId.toString()));
					}
				}
				
				// This must come after the *_FILE replacements, because the regex
				// "\$COMPLETE_JSON" also matches the start of "$COMPLETE_JSON_FILE".
				if(scriptFileName.contains("$COMPLETE_JSON"))
				{
					JSONObject finalJSON = new JSONObject();
					if("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
						finalJSON.put("entity_data", entityJson);
						finalJSON.put("entity", module.toLowerCase());
						finalJSON.put("login_name" , scriptExecutorData.loginName);
						if(additionalProps.containsKey("operation"))
						finalJSON.put("operation" , (String)additionalProps.get("operation"));
					}
					else {
						// Other modules get the entity JSON itself, with no wrapper.
						finalJSON = entityJson;
					}
					scriptFileName=replaceInArgs(commandArgs,"\\$COMPLETE_JSON",Matcher.quoteReplacement(finalJSON.toString()));
				}
				

				if(scriptFileName.contains("$DIFF_JSON"))
				{
					logger.log(Level.FINE, "DIFF_JSON:scriptFileName:::: {0} ", scriptFileName);
					// diffJson must be non-null whenever the command uses $DIFF_JSON.
					scriptFileName=replaceInArgs(commandArgs,"\\$DIFF_JSON",Matcher.quoteReplacement(diffJson.toString()));
					logger.log(Level.FINE, "AFTER-DIFF_JSON:scriptFileName:::: {0}", scriptFileName);
				}

				// replacing HTML_DATA_JSON_FILE variable
				if(scriptFileName.contains("$HTML_DATA_JSON_FILE"))
				{
					htmlDataJson.put("MENU_NAME", scriptExecutorData.menuName);
					htmlDataJson.put("XML_PATH", SDDataManager.getInstance().getRootDir()+"integration"+separator+"conf"+separator);
					// entityJson is replaced here, so the generic $key pass below uses the fields
					// of scriptExecutorData.entityJSON.
					entityJson=scriptExecutorData.entityJSON;
					htmlDataJson.put("ENTITY_JSON", entityJson);
					// jsonFilePath now points to this file, so this is the file read back and
					// deleted later.
					jsonFilePath = JSONUtil.getInstance().createJSONFile(scriptExecutorData.menuID.toString(),htmlDataJson,new JSONObject(),null);
					jsonFilePath=jsonFilePath.replace("\\","/");
										
					if(System.getProperty("os.name").indexOf("Windows")!=-1)
					{
						scriptFileName=replaceInArgs(commandArgs,"\\$HTML_DATA_JSON_FILE",Matcher.quoteReplacement("\""+jsonFilePath+"\""));
					}
					else
					{
						scriptFileName=replaceInArgs(commandArgs,"\\$HTML_DATA_JSON_FILE",Matcher.quoteReplacement(jsonFilePath));
					}
					isJsonFilePathExists = true ;
				} 
				if(scriptFileName.contains("$HANDSHAKE_KEY"))
				{
					scriptFileName=replaceInArgs(commandArgs,"\\$HANDSHAKE_KEY",scriptExecutorData.handShakeKey);
				}
				
				// Any $ still left starts a pass over all entity keys. For change, task and
				// project the keys are upper-cased, so "id" fills $ID. The (?!\w) lookahead keeps
				// $ID from matching inside $IDX. For example, key "subject" with value "Printer
				// down" turns the argument "$subject" into "Printer down" as a single argument.
				if(scriptFileName.contains("$"))
				{
					Iterator i=entityJson.keys();
					
					while(i.hasNext()) 
					{
						String key=i.next().toString();
					
								String val = ""; //entityJson.get(key) might be coming as null
								try{
									// If get throws for a key, its placeholder is replaced with an
									// empty string.
									val = entityJson.get(key).toString();
								}
								catch(Exception e){
									e.printStackTrace();
								}
								if("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
									key = key.toUpperCase();
								}
			
								scriptFileName=replaceInArgs(commandArgs,"\\$"+key+"(?!\\w)",Matcher.quoteReplacement(val));
							}
								
				}
				
				if(scriptExecutorData.handShakeKey != null && !scriptExecutorData.handShakeKey.isEmpty())
				{
					// Only the joined string is changed back to the placeholder, so the logged
					// command does not show the key's value, while commandArgs still passes it to
					// the process.
					scriptFileName = scriptFileName.replace(scriptExecutorData.handShakeKey, "$HANDSHAKE_KEY");
				}
				// The command string is used only for logging; the process is built from
				// commandArgs.
				String command = scriptFileName;
				command = command.trim();
				logger.log(Level.FINE, "Script command to execute:::: {0}",command);
				try {
					// The action name is taken in this order: "actionName", then "MENUNAME", then
					// the executor data's value for request or release; otherwise it stays "-".
					if(additionalProps.containsKey("actionName")){
						actionName = (String)additionalProps.get("actionName");
					}
					else if(additionalProps.containsKey("MENUNAME")){
						actionName = (String)additionalProps.get("MENUNAME");
					}
					else if("request".equals(module)  || "release".equalsIgnoreCase(module)) {
						actionName = scriptExecutorData.actionName;
					}
					if(additionalProps.containsKey("MODULE_NAME")) {
						// MODULE_NAME only changes the label in the log, e.g. "request{Notify}".
						module = (String)additionalProps.get("MODULE_NAME");
					}
				}
				catch(Exception e) {
					logger.log(Level.FINE, "Exception while getting the actionName");
				}
				String logModuleName = module+"{"+actionName+"}";
				SecurityUtil.logRemoteCommand(logModuleName, command);
				pb = new ProcessBuilder(commandArgs);
				pb.directory(dir);
				// the error stream goes to a file, so that a script writing much to it never blocks
				errorFile = File.createTempFile("script", ".err");
				pb.redirectError(errorFile);
				proc = pb.start();

				//To track and stop the external process. getScriptExecutionTimeout -- give timeout in seconds
				long timeout = getScriptExecutionTimeout();
				// The timeout is in seconds. A value of zero or less, or useScriptTimeout being
				// false, makes the call wait on the current thread with no bound.
				if (useScriptTimeout && timeout > 0) {
					Future<Process> futureObject = null;
					try {
						executorService = Executors.newSingleThreadExecutor();
						ExternalProcessWaitThread externalProcessWaitThread = new ExternalProcessWaitThread(proc);
						futureObject = executorService.submit(externalProcessWaitThread);
						// This blocks for at most the timeout, e.g. 60 seconds, and then throws
						// TimeoutException.
						proc = futureObject.get(timeout, TimeUnit.SECONDS);
						// set the result output we invoke process and read output in different thread 
						output = externalProcessWaitThread.output;
						isProcessCompleted = true;
					} catch (TimeoutException toe) {
						logger.log(Level.SEVERE, "TimeoutException occured : "+toe);
						toe.printStackTrace();
						// force close the streams to avoid dead lock
						proc.getInputStream().close();
						proc.getErrorStream().close();
						proc.getOutputStream().close();
						// destroy the process
						proc.destroy();
						logger.log(Level.WARNING, "Cancelling the future object "+futureObject+" due to TimeoutException");
						futureObject.cancel(true);
						logger.log(Level.WARNING, "Cancelled the future object : "+futureObject+"; future.isCancelled(): "+futureObject.isCancelled()+"; future.isDone(): "+futureObject.isDone());
						isProcessCompleted = false;
					} catch (Exception e) {
						logger.log(Level.SEVERE, "External process Exception occured while invoking Script: "+e);
						e.printStackTrace();
						proc.destroy();
						isProcessCompleted = false;
					}

				} else {
					//Read the script output
					try (BufferedReader outputReader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
						String line = null;
						// Lines are joined with "\n" and no trailing newline, e.g. "a", "b" gives
						// "a\nb".
						while ((line = outputReader.readLine()) != null) {
						if("".equals(output)) {
							output = output + line;
						}
						else {
							output = output + "\n" + line;
						}
					
												
						}
						isProcessCompleted = true;
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				}
			}
			
			catch(FileNotFoundException exf)
			{
				logger.log(Level.INFO, "Unable to open file::::::::: {0} ", scriptFileName);
				throw exf;
			}
			catch(IOException exi)
			{
				logger.log(Level.INFO, "Error reading the file ::::::::: {0} ",scriptFileName);;
				throw exi;
			}

			if (!isProcessCompleted) {
				JSONObject json = new JSONObject();
				json.put("result", "failure");
				json.put("message", "Premature termination - External Process is not Completed");
				return json;
			}

			
		
			// A script given a JSON file may write its result into it. The file's content replaces
			// stdout only when it parses as a non-empty object holding "result"; otherwise stdout
			// is kept.
			if(isJsonFilePathExists){
				try {
					FileReaderUtil fileReaderUtil = new FileReaderUtil();
					String fileOutput = fileReaderUtil.readFile(fileReaderUtil.getFile(jsonFilePath)).toString();
					JSONObject outputJSON = new JSONObject(fileOutput);
					if(outputJSON.length() > 0 && outputJSON.has("result")) {
						output = fileOutput;
					} 
				} catch(JSONException jsone) {
					logger.log(Level.SEVERE, "JSONException while converting output String to JSON provided by output file : "+jsonFilePath);
					jsone.printStackTrace();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occured while reading output file : "+jsonFilePath);
					e.printStackTrace();
				}
			}
			logger.log(Level.FINE, "success output::::::::: {0}", output);
			
			if(isJsonFilePathExists)
			{
				// The file is deleted again in finally; deleting a file that is already gone just
				// returns false.
				delJSONFile(jsonFilePath);
			}
							
			// Stderr is read only when stdout is empty, and non-empty stderr turns the run into a
			// failure whose message is that text.
			if("".equals(output))
			{
				String errorOutput = "";
				try
				{ 
				reader = new BufferedReader(new FileReader(errorFile));
				String line;
				while((line = reader.readLine()) != null)
				{
					errorOutput=errorOutput+line+"\n";			
				}
				reader.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					throw e;
				}
				logger.log(Level.FINE, "Exception output::::::::: {0}",errorOutput);
				if(!"".equals(errorOutput))
				{
				JSONObject json=new JSONObject();
				json.put("result", "failure");
				json.put("message", errorOutput);
				logger.log(Level.FINE, "json output::::::::: {0}",json);
				return json;
				}

				
			}
			
			//Checking for whether its a JSON string or general String and constructing Result response for later
			
			if("".equals(output))
			{
				JSONObject json=new JSONObject();
				json.put("result", "success");
				json.put("message", "successfully executed");
				return json;
			}		
				else
				{
					try
					{
						object=new JSONObject(output);				
					}
					catch(Exception e)
					{		
						try
						{							
							JSONArray jArr=new JSONArray(output);						
							JSONObject json=new JSONObject();
							json.put("result", "success");
							json.put("message", jArr);
							object=json;
						}
						catch(Exception ex)
						{
							JSONObject json=new JSONObject();
							json.put("result", "success");
							json.put("message", output);
							return json;							
						}
						
					}	
					
				}
			
			return object;		
		}
				
		catch(Exception procEx)
		{
			procEx.printStackTrace();
			throw procEx;
		}
		finally{
			// This runs on every return and throw: the JSON file and the stderr temp file are
			// removed, and shutdownNow interrupts a wait thread that may still be running.
			if(isJsonFilePathExists){
				delJSONFile(jsonFilePath);
			}
			if (proc != null) {
				proc.getInputStream().close();
				proc.getErrorStream().close();
				proc.getOutputStream().close();
			}
			if (errorFile != null) {
				errorFile.delete();
			}
			if (executorService != null) {
				executorService.shutdownNow();
				logger.log(Level.INFO, "Initiated executor shutdown for External Script" );
			}
		}

	}

	/**
	 * Every element is edited in place with replaceAll, so callers must escape $ and \ in the
	 * replacement (hence Matcher.quoteReplacement). The joined string is returned so contains
	 * checks can see the current state.
	 */
	private static String replaceInArgs(String[] args, String regex, String replacement)
	{
		for(int i=0;i<args.length;i++)
		{
			args[i]=args[i].replaceAll(regex,replacement);
		}
		return String.join(" ", args);
	}

	/**
	 * File.delete reports failure by returning false, which is ignored here, and any exception is
	 * only logged, so this never throws in practice.
	 */
	private void delJSONFile(String jsonFilePath) throws Exception
	{
    	try
    	{

    	File deleteJSONFile= new File(jsonFilePath);
    	deleteJSONFile.delete();

    	}
    	catch (Exception e)
    	{
    		logger.log(Level.INFO, "exception while deleting file {0}",jsonFilePath);
    		
    		
    	}
		
	}

	


}
