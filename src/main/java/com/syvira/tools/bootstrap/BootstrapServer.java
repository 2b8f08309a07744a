/*
 * Launches a server jar in a child JVM and supervises it until it exits with an ordinary code.
 * main records an optional config file path from the arguments. start registers a shutdown hook,
 * loads properties, applies any staged update files, and then loops. Each pass builds the child
 * command line from a property template, expands its placeholders, swaps in a bundled java
 * executable when one is found, and waits for the child. Exit code 100 reloads properties and
 * relaunches, 200 also reapplies updates first, and any other code ends the loop. The props and
 * serverProcess fields link that loop to the shutdown hook, which asks the child to stop over HTTP
 * before destroying it.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tinylog.Logger;

public class BootstrapServer {

    /**
     * Key of the command-line template; its ${DEBUG-OPTION} and ${CLASSPATH} tokens are expanded
     * by startSpringBootApp, and loadProperties supplies a default when the key is absent.
     */
    private static final String BOOTSTRAP_SERVER_EXECUTE_COMMAND = "bootstrap.server.$executeCommand$";
    /**
     * Key of the JVM debug argument, used only when debug mode is requested; a ${DYNAMIC-PORT}
     * token inside it is replaced by a free port at launch.
     */
    private static final String BOOTSTRAP_SERVER_DEBUG_OPTION = "bootstrap.server.debugOption";
    /**
     * Exit codes the child returns to steer the supervising loop: 100 relaunches and 200 reapplies
     * updates before relaunching.
     */
    public static final int EXITCODE_NORMAL = 0;
    public static final int EXITCODE_RESTART = 100;
    public static final int EXITCODE_UPDATE = 200;
    /**
     * Handle of the current child, replaced on each launch and read by the shutdown hook thread.
     */
    private Process serverProcess = null;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean isAlive = false;
    private String[] args = null;
    private Properties props = null;
    /**
     * Set in main before any instance exists; it is loaded after the base file so its keys
     * override, and it is passed to the child as --config.
     */
    private static String providedConfigFile = null;
    /**
     * Copy of tacServerId from the most recent loadProperties call, passed to the child as
     * -Dtac-server-id.
     */
    private static String tacServerId = null;

    public static void main(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("--spring.config.location") || arg.startsWith("--config")) {
                // Takes the text after the first '=', so "--config=my.properties" yields
                // "my.properties"; without '=' indexOf returns -1 and the whole argument is kept.
                // A later matching argument overwrites an earlier one.
                String value = arg.substring(arg.indexOf("=") + 1);

                // tac-server.properties is always loaded first, so naming it explicitly is not
                // recorded and not forwarded as --config to the child.
                if (!"tac-server.properties".equals(value)) {
                    providedConfigFile = value;
                }
            }
        }

        BootstrapServer bootstrap = new BootstrapServer();
        // Blocks until the child exits with a code other than 100 or 200.
        bootstrap.start(args);
    }

    public void start(String[] args) {
        this.args = args;
        Thread shutdownHookThread = new Thread() {
            public void run() {
                shutdownHook();
            }
        };
        // Registered before any child starts, so stopping the bootstrap JVM also stops a running
        // child; after a normal loop exit the child is dead and the hook does nothing.
        Runtime.getRuntime().addShutdownHook(shutdownHookThread);

        // Updates are applied before the first launch, so the jar and bundle are replaced while no
        // child holds them.
        loadProperties();
        updateApp();
        startSpringBootApp();
    }

    private void shutdownHook() {
        if (serverProcess != null && serverProcess.isAlive()) {
            try {
                // Gives the child two seconds to exit by itself before any stop request is sent.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (serverProcess.isAlive()) {

                // Try shutting down server gracefully
                boolean isGraceful = tryGracefulServerShutdown();
                if (isGraceful) {
                    // No upper bound on this wait: the hook returns only once the child has
                    // exited.
                    while (serverProcess.isAlive()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Graceful shutdown failed, so destroy the process

                    serverProcess.destroy(); // for normal kill
                }
            }
        }
    }

    /**
     * Returns true only for HTTP 200 with a body equal to "success" ignoring case; any other
     * result, including a connection failure, leads the hook to destroy the process.
     */
    private boolean tryGracefulServerShutdown() {
        boolean ret = false;
        try {
            // send shutdown request to the local admin URL for this server id
            String adminURL = props.getProperty("localAdminURL");
            // A local read fresh from props that shadows the static field of the same name.
            String tacServerId = props.getProperty("tacServerId");
            if (adminURL != null && tacServerId != null) {
                // A slash is added only when the base URL lacks one, so "base" and "base/" both
                // end in "/admin/shutdown/<id>".
                URL url = new URL(adminURL + (adminURL.endsWith("/") ? "" : "/") + "admin/shutdown/" + tacServerId);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");

                int responseCode = con.getResponseCode();
                Logger.info("Bootstrapper: Shutdown Response Code: {}", responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) { //success
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            con.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    // Lines are joined with no separator, so a body spread over several lines is
                    // compared as one string.
                    while ((inputLine = in .readLine()) != null) {
                        response.append(inputLine);
                    }
                    in .close();

                    String status = response.toString();
                    Logger.info("Bootstrapper: Shutdown Response message: {}", status);
                    if ("success".equalsIgnoreCase(status)) {
                        ret = true;
                    }
                } else {
                    Logger.info("Bootstrapper: Shutdown request not worked");
                }
            }
        } catch (ConnectException ce) {
            Logger.error(ce, "Bootstrapper: Can't connect to admin server for initiating graceful shutting down. It may be already down.");
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return ret;
    }

    private void loadProperties() {
        // A fresh Properties object on every call, so a reload drops keys that were removed from
        // the files instead of keeping stale values.
        Properties p = new Properties();

        loadGivenFile("tac-server.properties", p);
        if (providedConfigFile != null) {
            loadGivenFile(providedConfigFile, p);
        }

        props = p;

        // Set the tacServerId
        tacServerId = props.getProperty("tacServerId");
        System.out.println("Using Server Id as " + tacServerId);

        String currentFolder = System.getProperty("user.dir");
        if (!props.containsKey(BOOTSTRAP_SERVER_EXECUTE_COMMAND)) {
            // The working folder is quoted so that getCommands keeps it as one token even when the
            // path contains spaces.
            props.put(BOOTSTRAP_SERVER_EXECUTE_COMMAND, "java -XX:+UseG1GC ${DEBUG-OPTION} ${CLASSPATH} -cp \"" + currentFolder + "\" -jar tac-server.jar");
        }

        if (!props.containsKey(BOOTSTRAP_SERVER_DEBUG_OPTION)) {
            // The default uses a fixed port; ${DYNAMIC-PORT} takes effect only if a configured
            // value contains it.
            props.put(BOOTSTRAP_SERVER_DEBUG_OPTION, "-agentlib:jdwp=transport=dt_socket,address=localhost:8000,server=y,suspend=n");
        }
    }

    /**
     * Searches the classpath first and reads the file from the working directory only if the
     * classpath has no such resource; a file found in neither place leaves p unchanged. Callers
     * ignore the returned flag.
     */
    private boolean loadGivenFile(String fileName, Properties p) {
        boolean loaded = false;
        try (InputStream is = BootstrapServer.class.getClassLoader().getResourceAsStream(fileName)) {
            if (is != null) {
                p.load(is);
                loaded = true;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Fall back to the file in the current folder
        if (!loaded) {
            try (InputStream is = new FileInputStream(fileName)) {
                if (is != null) {
                    p.load(is);
                    loaded = true;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return loaded;
    }

    private void updateApp() {
        try {
            Logger.info("Bootstrapper: Checking pre-downloaded update for tac-server.jar...");

            File updateFile = new File("tac-server.jar-update");

            if (updateFile.exists()) {
                Logger.info("Bootstrapper: Updating tac-server.jar...");
                // The jar is copied over rather than moved, and the staged file is then deleted so
                // that the next check does not apply it again.
                Files.copy(new File("tac-server.jar-update").toPath(), new File("tac-server.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);

                if (!updateFile.delete()) {
                    // If immediate deletion fails, the file is removed when the bootstrap JVM
                    // exits; until then, an update exit code in the same run copies it again.
                    updateFile.deleteOnExit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e);
        }

        // A separate try block, so a failed jar update does not stop the bundle check.
        try {
            Logger.info("Bootstrapper: Checking pre-downloaded update for tac-server bundle...");

            File updateFile = new File("tac-server.zip-update");

            if (updateFile.exists()) {
                boolean isSuccess = false;
                String baseDir = System.getProperty("user.dir");
                Logger.info("Bootstrapper: Extracting tac-server.zip to: {}", baseDir);
                try (FileInputStream fileIS = new FileInputStream(updateFile)) {
                    FileUnzipUtil.unzip(fileIS, baseDir);
                    isSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The archive is deleted only after a successful extraction, so a failed one
                    // stays in place for the next attempt.
                    if (isSuccess && !updateFile.delete()) {
                        updateFile.deleteOnExit();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e);
        }
    }

    private void startSpringBootApp() {
        try {
            while (true) {
                // Re-read on every pass, so a relaunch after a reload uses the current template.
                String commandLine = props.getProperty(BOOTSTRAP_SERVER_EXECUTE_COMMAND);
                List < String > commandsOrig = getCommands(commandLine);
                List < String > commands = new ArrayList < >();
                boolean isDebug = false;
                for (String cmd: commandsOrig) {
                    // Debug mode is on when any argument equals debug or dev, in any case and with
                    // zero, one or two leading dashes; otherwise the token is dropped. A template
                    // without this token never enables debug or appends --debug.
                    if ("${DEBUG-OPTION}".equals(cmd)) {
                        if (args != null && args.length > 0) {
                            for (String a: args) {
                                if (a != null) {
                                    a = a.toLowerCase();
                                    if ("--debug".equals(a) || "-debug".equals(a) || "debug".equals(a)) {
                                        isDebug = true;
                                    } else if ("--dev".equals(a) || "-dev".equals(a) || "dev".equals(a)) {
                                        isDebug = true;
                                    }
                                }
                            }
                        }

                        if (isDebug) {
                            String debugOption = props.getProperty(BOOTSTRAP_SERVER_DEBUG_OPTION);
                            if (debugOption != null && debugOption.contains("${DYNAMIC-PORT}")) {
                                // use dynamic port
                                int port = 0;
                                // Port 0 makes the OS pick a free port; the socket closes at once
                                // so the child can bind that port.
                                try (ServerSocket serverSocket = new ServerSocket(0)) {
                                    port = serverSocket.getLocalPort();
                                } catch (IOException e) {
                                    // Fallback when no socket can be opened: Math.random() is in
                                    // [0,1), so the port falls in 13000 to 22999.
                                    port = 13000 + (int)(10000 * Math.random());
                                }
                                debugOption = debugOption.replace("${DYNAMIC-PORT}", port + "");
                            }
                            // Added as a single argument even if the option text contains spaces.
                            commands.add(debugOption);
                            System.err.println("Using DEBUG option: " + debugOption);
                            Logger.warn("Using DEBUG option: {}", debugOption);
                        }
                    } else if ("${CLASSPATH}".equals(cmd)) {
                        if (tacServerId != null) {
                            commands.add("-Dtac-server-id=" + tacServerId);
                        }

                        // Always adds a loader.path argument; with no patches under patches/server
                        // it is just "-Dloader.path=" with an empty value.
                        StringBuilder classPaths = new StringBuilder();
                        classPaths.append("-Dloader.path=");
                        File patchRootDir = new File(System.getProperty("user.dir"), "patches" + File.separator + "server");
                        String patchClassPath = FileUtil.preparePatchClassPath(patchRootDir);
                        if (patchClassPath != null && patchClassPath.length() > 0) {
                            classPaths.append(patchClassPath);
                        }
                        commands.add(classPaths.toString());
                    } else {
                        commands.add(cmd);
                    }
                }

                // These follow the template tokens, so with the default template they come after
                // "-jar tac-server.jar" and reach the child as program arguments.
                if (providedConfigFile != null) {
                    commands.add("--config=" + providedConfigFile);
                }
                commands.add("--started-via-bootstraper");
                if (isDebug) {
                    commands.add("--debug");
                }

                // Resolve java path relative to current directory
                commands = resolveJavaPath(commands);
                
                Logger.info("Starting server via command line: {}", commands);

                // inheritIO makes the child share this process's console streams.
                serverProcess = new ProcessBuilder(commands).inheritIO().start();

                isAlive = serverProcess.isAlive();
                // Blocks until the child ends; an interrupt or a launch IOException ends the whole
                // loop through the catch below.
                int exitCode = serverProcess.waitFor();
                Logger.error("Bootstrapper: TAC Server process completed with Exit Code: {}", exitCode);

                isAlive = serverProcess.isAlive();
                if (exitCode == EXITCODE_RESTART) {
                    // Reloading here lets edited properties take effect on the next launch;
                    // updateApp follows only for the update code.
                    loadProperties();
                    Logger.info("Bootstrapper: Restarting the TAC Server...");
                } else if (exitCode == EXITCODE_UPDATE) {
                    loadProperties();
                    updateApp();
                } else { // 0(normal), or some other code
                    break;
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Tokenizes like a simple shell: a double-quoted run becomes one token without its quotes, and
     * anything else splits on whitespace. For example, java -cp "/a b" -jar x.jar gives [java,
     * -cp, /a b, -jar, x.jar]. A token such as foo"bar" begins with a non-quote character, so it
     * is kept whole with its quotes.
     */
    private List < String > getCommands(String commandLine) {
        List < String > ret = new ArrayList < >();
        String regex = "\"([^\"]*)\"|(\\S+)";

        Matcher m = Pattern.compile(regex).matcher(commandLine);
        while (m.find()) {
            if (m.group(1) != null) {
                ret.add(m.group(1));
            } else {
                ret.add(m.group(2));
            }
        }
        return ret;
    }

    /**
     * Resolves the java command path relative to the current directory structure.
     * Looks for java folder in current directory or parent directory.
     * 
     * @param commandArgs List of command arguments
     * @return Modified command arguments with resolved java path
     */
    private List < String > resolveJavaPath(List < String > commandArgs) {
        // Empty or null input is returned unchanged, with no lookup on disk.
        if (commandArgs == null || commandArgs.isEmpty()) {
            return commandArgs;
        }

        // Check if the command is a java command
        if (!isJavaCommand(commandArgs)) {
            return commandArgs; // Not a java command, return as is
        }

        // Try to find local Java executable
        String localJavaPath = findLocalJavaExecutable();
        if (localJavaPath == null) {
            // No local Java found, return original command
            Logger.debug("No local Java found, using system Java");
            return commandArgs;
        }

        // Replace java command with local Java path
        Logger.info("Found local Java at: {}, using it instead of system Java", localJavaPath);
        return replaceJavaCommand(commandArgs, localJavaPath);
    }

    /**
     * Checks if the command is a java command.
     * 
     * @param commandArgs Command arguments
     * @return true if it's a java command, false otherwise
     */
    private boolean isJavaCommand(List < String > commandArgs) {
        if (commandArgs == null || commandArgs.isEmpty()) {
            return false;
        }

        // Check if first command is "java"
        if ("java".equals(commandArgs.get(0))) {
            return true;
        }

        // Check for shell commands like "bash -c "java ...""
        if (commandArgs.size() >= 3) {
            String first = commandArgs.get(0);
            String second = commandArgs.get(1);
            String third = commandArgs.get(2);

            // Check for bash -c java or cmd.exe /c java patterns
            if ("bash".equals(first) && "-c".equals(second) ||
                    "cmd.exe".equals(first) && "/c".equals(second) ||
                    "cmd".equals(first) && "/c".equals(second)) {
                // Check if the command string starts with java
                return third != null && third.startsWith("java ");
            }
        }

        return false;
    }

    /**
     * Finds the local Java executable by looking for java folder in current or parent directory.
     * 
     * @return Path to local Java executable or null if not found
     */
    private String findLocalJavaExecutable() {
        // First try current directory
        String currentDirJava = checkJavaInDirectory(System.getProperty("user.dir"));
        if (currentDirJava != null) {
            return currentDirJava;
        }

        // Try parent directory
        File currentDir = new File(System.getProperty("user.dir"));
        String parentDir = currentDir.getParent();
        if (parentDir != null) {
            String parentDirJava = checkJavaInDirectory(parentDir);
            if (parentDirJava != null) {
                return parentDirJava;
            }
        }

        return null;
    }

    /**
     * Checks if a local Java installation exists in the given directory.
     * 
     * @param dirPath Directory to check
     * @return Path to Java executable or null if not found
     */
    private String checkJavaInDirectory(String dirPath) {
        if (dirPath == null) {
            return null;
        }

        File javaDir = new File(dirPath, "java");
        if (!javaDir.exists() || !javaDir.isDirectory()) {
            return null;
        }

        File binDir = new File(javaDir, "bin");
        if (!binDir.exists() || !binDir.isDirectory()) {
            return null;
        }

        // Check for java executable (Windows .exe or Unix binary)
        File javaExe = new File(binDir, "java.exe");
        // java.exe is checked before the plain binary, and each must be marked executable to
        // count.
        if (javaExe.exists() && javaExe.canExecute()) {
            return javaExe.getAbsolutePath();
        }

        File javaBin = new File(binDir, "java");
        if (javaBin.exists() && javaBin.canExecute()) {
            return javaBin.getAbsolutePath();
        }

        return null;
    }

    /**
     * Replaces the java command with the local Java path.
     * Handles both direct java commands and shell commands like "bash -c "java ...""
     * 
     * @param commandArgs Original command arguments
     * @param localJavaPath Path to local Java executable
     * @return Modified command arguments
     */
    private List < String > replaceJavaCommand(List < String > commandArgs, String localJavaPath) {
        // Works on a copy, so the caller's list is not changed.
        List < String > result = new ArrayList < >(commandArgs);

        if (result.size() > 0 && "java".equals(result.get(0))) {
            // Direct java command: java -> /path/to/java
            result.set(0, localJavaPath);
            Logger.debug("Replaced direct java command with local Java: {}", localJavaPath);
        } else if (result.size() >= 3) {
            // Check for shell commands like "bash -c "java ...""
            String first = result.get(0);
            String second = result.get(1);
            String third = result.get(2);

            if (("bash".equals(first) && "-c".equals(second)) ||
                    ("cmd.exe".equals(first) && "/c".equals(second)) ||
                    ("cmd".equals(first) && "/c".equals(second))) {

                // Replace java in the command string
                String commandString = third;
                if (commandString.startsWith("java ")) {
                    // The slice from index 4 keeps the leading space, so "java -jar x.jar" becomes
                    // the local path followed by " -jar x.jar".
                    commandString = localJavaPath + commandString.substring(4); // keeps the space after "java"
                    result.set(2, commandString);
                    Logger.debug("Replaced java in shell command with local Java: {}", localJavaPath);
                }
            }
        }

        return result;
    }

}
