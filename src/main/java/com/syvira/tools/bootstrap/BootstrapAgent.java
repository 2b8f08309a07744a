/*
 * Runs the agent as a child Java process and supervises it: it merges the properties files,
 * applies any pre-downloaded jar or zip update, builds the command line and then waits for the
 * child to exit. The exit code drives a loop. 100 reloads the properties and relaunches, 200
 * reloads them, reapplies updates and relaunches, and any other code ends the bootstrapper. The
 * static config path and ids are set in main and loadProperties, then read when each command line
 * is built. A JVM shutdown hook shares the current process handle so it can stop the child first,
 * either over HTTP or by force.
 */
package com.syvira.tools.bootstrap;

import com.syvira.tools.bootstrap.util.FileUnzipUtil;
import com.syvira.tools.bootstrap.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tinylog.Logger;

public class BootstrapAgent {
	
	/**
	 * Key of the command template; its ${DEBUG-OPTION} and ${CLASSPATH} tokens are expanded anew
	 * on every launch in startSpringBootApp.
	 */
	private static final String BOOTSTRAP_AGENT_EXECUTE_COMMAND = "bootstrap.agent.$executeCommand$";
	/**
	 * Key of the JVM debug argument, which may hold ${DYNAMIC-PORT} to be filled with a free port
	 * at launch.
	 */
	private static final String BOOTSTRAP_AGENT_DEBUG_OPTION = "bootstrap.agent.debugOption";
	
	/**
	 * Exit code constants for different scenarios
	 */
	public static final int EXITCODE_NORMAL = 0;
	/**
	 * Exit codes of the child process that startSpringBootApp turns into a relaunch; any other
	 * code ends the loop.
	 */
	public static final int EXITCODE_RESTART = 100;
	public static final int EXITCODE_UPDATE = 200;	
	
	/**
	 * Replaced on every launch and read by the shutdown hook thread, so the hook always targets
	 * the latest child.
	 */
	private Process agentProcess = null;
	private boolean isAlive = false;

	private String[] args = null;
	
	private Properties props = null;
	
	/**
	 * If this option is not provided then it uses default "agent.properties" file to read config
	 */
	private static String providedConfigFile = null;
	
	/**
	 * If this is provided by user then this set as "agent-id" and "instance-id" both
	 * If not provided this only set as "instance-id"
	 */
	private static String givenAgentId = null;
	
	/**
	 * Either the configured agent id or, when none is set, a timestamp regenerated on every
	 * properties reload.
	 */
	private static String instanceId = null;
	
	/**
	 * 0. Check for "--config" and use this for agent startup if provided.<br/>
	 * 1. Copy TAC-AGENT jar if there is any update for that <br/>
	 * 2. Start the TAC-AGENT as Springboot application in new process <br/>
	 */
	public static void main(String[] args) {
		
		// The value is everything after the first '=', e.g. "--config=/opt/a.properties" gives
		// "/opt/a.properties"; the last matching argument wins, and "agent.properties" is ignored
		// because it is always loaded first anyway.
		for(String arg: args) {
			if(arg.startsWith("--spring.config.location") || arg.startsWith("--config")) {
				String value = arg.substring(arg.indexOf("=")+1);
				if(!"agent.properties".equals(value)) {
					providedConfigFile = value;
				}
			}
		}
		
		BootstrapAgent bootstrap = new BootstrapAgent();
		bootstrap.start(args);
	}
	
	public void start(String[] args) {
		this.args = args;
		
		// Registered before the child starts so that stopping the bootstrapper (e.g. Ctrl+C) also
		// stops the child rather than leaving it running.
		Thread shutdownHookThread = new Thread() {
			public void run() {
				shutdownHook();
			}
		};

		Runtime.getRuntime().addShutdownHook(shutdownHookThread);
		
		loadProperties();
		
		updateApp();
		
		startSpringBootApp();
	}

	/**
	 * Waits 2 s so a child exiting on its own can finish; if it is still alive, an accepted HTTP
	 * shutdown is followed by polling every 500 ms with no upper bound, otherwise the process is
	 * destroyed.
	 */
	private void shutdownHook() {
		if (this.agentProcess != null && this.agentProcess.isAlive()) {
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(this.agentProcess.isAlive()) {
				
				if (tryGracefulAgentShutdown()) {
					while (this.agentProcess.isAlive()) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					agentProcess.destroy();
				}
				
			}
		}
	}

	/**
	 * Returns true only for HTTP 200 with a body equal to "success", ignoring case; a missing
	 * agentUrlForFrameworks, any other code or any exception gives false, which makes the hook
	 * destroy the process.
	 */
	private boolean tryGracefulAgentShutdown() {
		boolean ret = false;

		HttpURLConnection con = null;
		int responseCode = 0;
		String status = "failed";
		
		try {
			String agentURL = this.props.getProperty("agentUrlForFrameworks");
			if(agentURL != null) {
				
				URL url = new URL(agentURL + (agentURL.endsWith("/") ? "" : "/") + "admin/shutdown");
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				responseCode = con.getResponseCode();
				
				Logger.info("Bootstrapper: Shutdown Response Code: {}", responseCode);
	            
				if(responseCode == HttpURLConnection.HTTP_OK) {
	                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		            String inputLine;
		            StringBuffer response = new StringBuffer();

		            while ((inputLine = in.readLine()) != null) {
		                response.append(inputLine);
		            }
		            in.close();
		 
		            status = response.toString();
		            Logger.info("Bootstrapper: Shutdown Response message: {}", status);
		            
		            if("success".equalsIgnoreCase(status)) {
		            	ret = true;
		            }
		            
		      } else {
		    	  Logger.info("Bootstrapper: Shutdown request not worked");
		      }
			}
			
        } catch (ConnectException ce) {
        	Logger.error(ce, "Bootstrapper: Can't connect to agent for initiating graceful shutting down. It may be already down.");
        } catch (Exception ex) {
        	Logger.error(ex);
		}
		
		return ret;
	}
	
	/**
	 * Both files load into one Properties object, so keys in the provided file override those in
	 * agent.properties. Called again on exit codes 100 and 200, so edits take effect on the next
	 * launch.
	 */
	private void loadProperties() {
		Properties p = new Properties();
		
		loadGivenFile("agent.properties", p);
		if(providedConfigFile != null) {
			loadGivenFile(providedConfigFile, p);
		}

		props = p;
		
		givenAgentId = props.getProperty("agent.agentId");
		instanceId = givenAgentId;
		if(instanceId == null || instanceId.isEmpty()) {
			// Pattern is day-of-year, hour, minute, second and millisecond: 1 February at
			// 09:05:07.123 gives "032090507123".
			SimpleDateFormat sdf = new SimpleDateFormat("DDDHHmmssSSS");
			instanceId = sdf.format(new Date());
		}
		System.out.println("Using Agent 'instance-id' as "+instanceId);
		
		// Defaults are filled in only when the files leave these keys out.
		if(!props.containsKey(BOOTSTRAP_AGENT_EXECUTE_COMMAND)) {
			props.put(BOOTSTRAP_AGENT_EXECUTE_COMMAND, "java ${DEBUG-OPTION} ${CLASSPATH} -cp tac-agent.jar org.springframework.boot.loader.PropertiesLauncher");			
		}
		
		if(!props.containsKey(BOOTSTRAP_AGENT_DEBUG_OPTION)) {
			props.put(BOOTSTRAP_AGENT_DEBUG_OPTION, "-agentlib:jdwp=transport=dt_socket,address=localhost:12110,server=y,suspend=n");			
		}
	}


	/**
	 * Tries a classpath resource first, then a path relative to the working directory; a file
	 * found in neither place prints the exception and returns false, leaving p unchanged.
	 */
	private boolean loadGivenFile(String fileName, Properties p) {
		boolean loaded = false;
		
		try (InputStream is = BootstrapAgent.class.getClassLoader().getResourceAsStream(fileName)) {
			if(is !=null) {
				p.load(is);
				loaded = true;
			}
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if(!loaded) {
			try (InputStream is = new FileInputStream(fileName)) {
				if(is !=null) {
					p.load(is);
					loaded = true;
				}
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}	
		}
		
		return loaded;
	}
	
	/**
	 * Each update step has its own try, so a failed jar copy does not stop the zip extraction.
	 */
	private void updateApp() {
		
		try {
			Logger.info("Bootstrapper: Checking pre-downloaded update for tac-agent.jar...");
			File updateFile = new File("tac-agent.jar-update");
			
			if (updateFile.exists()) {
				
				Logger.info("Bootstrapper: Updating tac-agent.jar...");
				
				Files.copy(new File("tac-agent.jar-update").toPath(), new File("tac-agent.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
				
				// If the update file cannot be deleted now, it is deleted when the bootstrapper
				// exits, so it is not copied again on the next run.
				boolean isDeleted = updateFile.delete();
				if(!isDeleted) {
					updateFile.deleteOnExit();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e);
		}
		
		try {
			Logger.info("Bootstrapper: Checking pre-downloaded update for tac-agent bundle...");
			File updateFile = new File("tac-agent.zip-update");
			
			if (updateFile.exists()) {
				
				boolean isSuccess = false;
				String baseDir = System.getProperty("user.dir");
				Logger.info("Bootstrapper: Extracting tac-agent.zip to: {}", baseDir);
				
				try (FileInputStream fileIS = new FileInputStream(updateFile)) {
					// Extracts into the working directory, overwriting the agent's own files
					// there.
					FileUnzipUtil.unzip(fileIS, baseDir);
					isSuccess = true;
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error(e);
				} finally {
					// The zip is removed only after a successful extraction, so a failed one is
					// retried the next time updateApp runs.
					if(isSuccess) {
						boolean isDeleted = updateFile.delete();
						if(!isDeleted) {
							updateFile.deleteOnExit();
						}
					}
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e);
		}
	}

	/**
	 * Each iteration rereads the template from the freshly reloaded properties, expands the
	 * placeholder tokens, appends fixed arguments, picks a local Java if present, then blocks
	 * until the child exits.
	 */
	private void startSpringBootApp() {
		try {
			
			loop:
			while(true) {
			
				String commandLine = props.getProperty(BOOTSTRAP_AGENT_EXECUTE_COMMAND);
				List<String> commandsOrig = getCommands(commandLine);
				
				List<String> commands = new ArrayList<>();
				boolean isDebug = false;
				for(String cmd : commandsOrig) {
					
					// The debug token is dropped entirely unless an argument equals debug or dev,
					// with or without one or two leading dashes and ignoring case.
					if("${DEBUG-OPTION}".equals(cmd)) {
						if(this.args != null && this.args.length > 0) {
							for(String a: this.args) {
								if(a != null) {
									a = a.toLowerCase();
									
									if("--debug".equals(a) || "-debug".equals(a) || "debug".equals(a)) {
										isDebug = true;
									} else if("--dev".equals(a) || "-dev".equals(a) || "dev".equals(a)) {
										isDebug = true;
									}
								}
							}
						}
					
						if(isDebug) {
							String debugOption = props.getProperty(BOOTSTRAP_AGENT_DEBUG_OPTION);
							
							if(debugOption != null && debugOption.contains("${DYNAMIC-PORT}")) {
								
								int port = 0;
								// Binding to port 0 lets the OS choose a free port; the socket is
								// closed right away so the child can bind it. If binding fails, a
								// random port from 13000 to 22999 is used.
								try (ServerSocket serverSocket = new ServerSocket(port)) {
									port = serverSocket.getLocalPort();
								} catch (IOException e) {
									port = 13000 + (int)(10000 * Math.random());
								}
								debugOption = debugOption.replace("${DYNAMIC-PORT}", ""+port);
							}

							commands.add(debugOption);
							System.err.println("Using DEBUG option: "+ debugOption);
							Logger.warn("Using DEBUG option: {}", debugOption);
						}
						
					} else if("${CLASSPATH}".equals(cmd)) {
						// One token expands to several JVM arguments: the instance id, the agent
						// id only when configured, and -Dloader.path pointing at patches/agent
						// under the working directory, left empty when no patches are found.
						commands.add("-Dinstance-id="+ instanceId);
						if(givenAgentId != null) {
							commands.add("-Dagent-id="+ givenAgentId);
						}
						
						StringBuilder classPaths = new StringBuilder();
						classPaths.append("-Dloader.path=");

						File patchRootDir = new File(System.getProperty("user.dir"), "patches" + File.separator + "agent");
						String patchClassPath = FileUtil.preparePatchClassPath(patchRootDir);
						
						if(patchClassPath != null && patchClassPath.length() > 0) {
							classPaths.append(patchClassPath);
						}
						
						commands.add(classPaths.toString());
						
					} else {
						commands.add(cmd);
					}
				}
			
				// These arguments come after the main class in the template, so they reach the
				// child as program arguments.
				if(providedConfigFile != null) {
					commands.add("--config="+providedConfigFile);
				}

				commands.add("--started-via-bootstraper");

				if(isDebug) {
					commands.add("--debug");
				}
				
				commands = resolveJavaPath(commands);
				
				Logger.info("Starting agent via command line: {}", commands);
				
				// The handle is stored before waitFor blocks, so the shutdown hook can reach the
				// running child; its output goes to this console.
				this.agentProcess = new ProcessBuilder(commands).inheritIO().start();
				this.isAlive = this.agentProcess.isAlive();
				
				int exitCode = this.agentProcess.waitFor();
				Logger.error("Bootstrapper: TAC Agent process completed with Exit Code: {}", exitCode);
				this.isAlive = this.agentProcess.isAlive();

				switch(exitCode) {
					case EXITCODE_RESTART:{
						loadProperties();
						Logger.info("Bootstrapper: Restarting the TAC Agent...");
						break;
					}
					case EXITCODE_UPDATE:{
						loadProperties();
						updateApp();
						break;
					}
					default:{
						break loop;
					}
				}
				
			}
			
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			Logger.error(e);
		}
	}

	
	/**
	 * Splits on whitespace but keeps double-quoted runs together without their quotes: java "-Dx=a
	 * b" -jar x.jar gives [java, -Dx=a b, -jar, x.jar]. A quote inside a word is not special, so
	 * -Dx="a b" splits into -Dx="a and b".
	 */
	private List<String> getCommands(String commandLine) {
		List<String> ret = new ArrayList<>();
		
		String regex = "\"([^\"]*)\"|(\\S+)";

        Matcher m = Pattern.compile(regex).matcher(commandLine);
        while (m.find()) {
            if (m.group(1) != null) {
                // Add double-quoted string without the quotes
                ret.add(m.group(1));
            } else {
                // Add unquoted word
                ret.add(m.group(2));
            }
        }
		
        return ret;
	}
	
	/**
	 * Detects and uses local Java instead of system Java
	 * Supports both direct java commands and shell-wrapped commands
	 */
	private List<String> resolveJavaPath(List<String> commandArgs) {
		// The command is returned unchanged unless it runs java and a bundled Java is found.
		if(commandArgs == null || commandArgs.isEmpty()) {
			return commandArgs;
		}
		
		// Check if this is a Java command (direct or shell-wrapped)
		if(!isJavaCommand(commandArgs)) {
			return commandArgs;
		}
		
		// Try to find local Java
		String localJavaPath = findLocalJavaExecutable();
		if(localJavaPath == null) {
			Logger.debug("No local Java found, using system Java");
			return commandArgs;
		}
		
		Logger.info("Found local Java at: {}, using it instead of system Java", localJavaPath);
		return replaceJavaCommand(commandArgs, localJavaPath);
	}
	
	/**
	 * Check if the command is a Java command (direct or shell-wrapped)
	 */
	private boolean isJavaCommand(List<String> commandArgs) {
		if(commandArgs == null || commandArgs.isEmpty()) {
			return false;
		}
		
		// Check for direct java command: ["java", ...]
		if("java".equals(commandArgs.get(0))) {
			return true;
		}
		
		// Check for shell-wrapped java command: ["bash", "-c", "java ..."] or ["cmd.exe", "/c", "java ..."]
		if(commandArgs.size() >= 3) {
			String first = commandArgs.get(0);
			String second = commandArgs.get(1);
			String third = commandArgs.get(2);
			
			if(("bash".equals(first) && "-c".equals(second)) ||
			   ("cmd.exe".equals(first) && "/c".equals(second)) ||
			   ("cmd".equals(first) && "/c".equals(second))) {
				return third != null && third.startsWith("java ");
			}
		}
		
		return false;
	}
	
	/**
	 * Find local Java executable in standard locations
	 */
	private String findLocalJavaExecutable() {
		
		// 1. Check current working directory for /java/bin/java
		String currentDirJava = checkJavaInDirectory(System.getProperty("user.dir"));
		if(currentDirJava != null) {
			return currentDirJava;
		}
		
		// 2. Check parent directory for /java/bin/java
		File currentDir = new File(System.getProperty("user.dir"));
		String parentDir = currentDir.getParent();
		if(parentDir != null) {
			String parentDirJava = checkJavaInDirectory(parentDir);
			if(parentDirJava != null) {
				return parentDirJava;
			}
		}
		
		return null;
	}
	
	/**
	 * Check if Java executable exists in the given directory
	 */
	private String checkJavaInDirectory(String dirPath) {
		if(dirPath == null) {
			return null;
		}
		
		File javaDir = new File(dirPath, "java");
		if(!javaDir.exists() || !javaDir.isDirectory()) {
			return null;
		}
		
		File binDir = new File(javaDir, "bin");
		if(!binDir.exists() || !binDir.isDirectory()) {
			return null;
		}
		
		// Check for platform-appropriate Java executable
		File javaExe = new File(binDir, "java.exe"); // Windows
		if(javaExe.exists() && javaExe.canExecute()) {
			return javaExe.getAbsolutePath();
		}
		
		File javaBin = new File(binDir, "java"); // Unix/Linux/Mac
		if(javaBin.exists() && javaBin.canExecute()) {
			return javaBin.getAbsolutePath();
		}
		
		return null;
	}
	
	/**
	 * Replace java command with local Java path in various formats
	 */
	private List<String> replaceJavaCommand(List<String> commandArgs, String localJavaPath) {
		// Works on a copy, so the caller's list is never modified.
		List<String> result = new ArrayList<>(commandArgs);
		
		// Case 1: Direct java command - replace first element
		if(result.size() > 0 && "java".equals(result.get(0))) {
			result.set(0, localJavaPath);
			Logger.debug("Replaced direct java command with local Java: {}", localJavaPath);
			return result;
		}
		
		// Case 2: Shell-wrapped command - replace java part in the command string
		if(result.size() >= 3) {
			String first = result.get(0);
			String second = result.get(1);
			String third = result.get(2);
			
			if(("bash".equals(first) && "-c".equals(second)) ||
			   ("cmd.exe".equals(first) && "/c".equals(second)) ||
			   ("cmd".equals(first) && "/c".equals(second))) {
				
				String commandString = third;
				if(commandString.startsWith("java ")) {
					// The substring keeps the leading space: "java -cp a" with
					// "/opt/java/bin/java" becomes "/opt/java/bin/java -cp a".
					commandString = localJavaPath + commandString.substring(4);
					result.set(2, commandString);
					Logger.debug("Replaced java in shell command with local Java: {}", localJavaPath);
				}
			}
		}
		
		return result;
	}
}
