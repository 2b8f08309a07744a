/*
 * Black-box tests for both bootstrappers. Each case writes property files, update files or lines
 * of "codes" into the install folder. It then launches the bootstrapper with start or run and
 * asserts on the argument lines that the fake java recorded in "starts", and on files left behind
 * by the child scripts. Program holds every name and expected string per bootstrapper, so each
 * parameterized test runs once for the agent and once for the server. layOutInstall must run
 * first, because start uses dir as the working directory, where starts, codes and the properties
 * resolve.
 */
package com.syvira.tools.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Runs each program's real main in its own JVM, in a temporary folder laid out like an install.
 * The child is a shell script at java/bin/java that appends its arguments to "starts" and then
 * runs line N of "codes" on its N-th start.
 */
class BootstrapJobsTest {

    /**
     * Each constant gives a main class and its default properties file. It also gives the key
     * prefix for bootstrapper options, the id property, and the child id arguments as a format.
     * The rest are the application name used for the jar and update files, the default debug port,
     * a regex of the default command, and property text pointing the admin URL at a %d port with
     * the shutdown path expected there.
     */
    enum Program {
        AGENT("BootstrapAgent", "agent.properties", "bootstrap.agent.", "agent.agentId", "-Dinstance-id=%1$s -Dagent-id=%1$s",
                "tac-agent", "12110", "-Dinstance-id=\\d{12} -Dloader.path= -cp tac-agent.jar org.springframework.boot.loader.PropertiesLauncher",
                "agentUrlForFrameworks=http://localhost:%d/", "/admin/shutdown"),
        /**
         * The server's default regex takes the install path through %s inside \Q..\E, so the space
         * and any regex characters in that path match literally.
         */
        SERVER("BootstrapServer", "tac-server.properties", "bootstrap.server.", "tacServerId", "-Dtac-server-id=%s",
                "tac-server", "8000", "-XX:\\+UseG1GC -Dloader.path= -cp \\Q%s\\E -jar tac-server.jar",
                "localAdminURL=http://localhost:%d\ntacServerId=S9", "/admin/shutdown/S9");

        final String mainClass, props, prefix, idKey, idArgs, app, debugPort, defaultArgs, shutdownProps, shutdownPath;

        Program(String mainClass, String props, String prefix, String idKey, String idArgs, String app, String debugPort,
                String defaultArgs, String shutdownProps, String shutdownPath) {
            this.mainClass = mainClass;
            this.props = props;
            this.prefix = prefix;
            this.idKey = idKey;
            this.idArgs = idArgs;
            this.app = app;
            this.debugPort = debugPort;
            this.defaultArgs = defaultArgs;
            this.shutdownProps = shutdownProps;
            this.shutdownPath = shutdownPath;
        }
    }

    /**
     * tmp also holds out.log and anything kept outside the install, such as bundle.zip or a java
     * folder moved up one level.
     */
    @TempDir
    Path tmp;
    Path dir;

    @BeforeEach
    void layOutInstall() throws IOException {
        // The real path is used so that dir equals the absolute paths the bootstrapper records,
        // even when the temp root is a symlink; the space in the folder name checks that paths
        // survive argument splitting.
        dir = Files.createDirectories(tmp.toRealPath().resolve("my install"));
        Path java = Files.createDirectories(dir.resolve("java/bin")).resolve("java");
        // wc -l counts starts after the echo, so start N runs line N of codes; a missing or empty
        // line evaluates nothing and the script exits 0.
        Files.writeString(java, "#!/bin/sh\necho \"$*\" >> starts\neval \"$(sed -n \"$(wc -l < starts)p\" codes)\"\n");
        java.toFile().setExecutable(true);
        // With codes empty, every child exits 0 at once, which lets run return unless a test
        // writes codes.
        Files.writeString(dir.resolve("codes"), "");
    }

    /**
     * A trailing newline ends every line, so the script's sed sees each codes line as a full line.
     */
    private void write(String file, String... lines) throws IOException {
        Files.writeString(dir.resolve(file), String.join("\n", lines) + "\n");
    }

    /**
     * Runs the bootstrapper's main class in a new JVM with this test's class path, working in dir;
     * output of all runs is appended to tmp/out.log.
     */
    private Process start(Program p, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.syvira.tools.bootstrap." + p.mainClass));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(tmp.resolve("out.log").toFile())).start();
    }

    /** Runs the bootstrapper to its end and gives the child's argument lines, one per start. */
    private List<String> run(Program p, String... args) throws Exception {
        // If 30 seconds pass, the assertion fails, but the process is left running.
        assertTrue(start(p, args).waitFor(30, TimeUnit.SECONDS), "bootstrapper did not end");
        return Files.readAllLines(dir.resolve("starts"));
    }

    @ParameterizedTest
    @EnumSource(Program.class)
    void startsChildFromConfigOverriddenByGivenFile(Program p) throws Exception {
        // The default file gives a template command and id A1, and the --config file overrides the
        // id to B2. In the expected line, the id arguments for B2 come before an empty
        // -Dloader.path, followed by the given --config and --started-via-bootstraper.
        write(p.props, p.prefix + "$executeCommand$=java -Dfrom=template ${CLASSPATH}", p.idKey + "=A1");
        write("other.properties", p.idKey + "=B2");

        assertEquals(List.of("-Dfrom=template " + String.format(p.idArgs, "B2")
                + " -Dloader.path= --config=other.properties --started-via-bootstraper"), run(p, "--config=other.properties"));
    }

    @ParameterizedTest
    @EnumSource(Program.class)
    void debugArgumentAddsDebugOption(Program p) throws Exception {
        // --Debug alone adds a debug address on the program's default port and a trailing --debug.
        assertTrue(run(p, "--Debug").get(0).matches(".*address=localhost:" + p.debugPort + ",.* --debug"));

        // A configured debugOption gets a number for ${DYNAMIC-PORT}, and "dev" also yields
        // --debug; get(1) is read because starts still holds the first run's line.
        write(p.props, p.prefix + "debugOption=-Ddbg=${DYNAMIC-PORT}");
        assertTrue(run(p, "dev").get(1).matches("(.* )?-Ddbg=\\d+ .* --debug"));
    }

    @ParameterizedTest
    @EnumSource(Program.class)
    void patchesReachLoaderPath(Program p) throws Exception {
        // The patches folder is named after the program in lower case; the folder and the jar must
        // appear in name order, comma-joined.
        Path patches = Files.createDirectories(dir.resolve("patches/" + p.name().toLowerCase()));
        Files.createDirectories(patches.resolve("a-dir"));
        Files.writeString(patches.resolve("b.jar"), "");

        assertTrue(run(p).get(0).contains(" -Dloader.path=" + patches.resolve("a-dir") + "," + patches.resolve("b.jar") + " "));
    }

    @ParameterizedTest
    @EnumSource(Program.class)
    void exitCode100RestartsWithConfigReadAgain(Program p) throws Exception {
        write(p.props, "x=1");
        // Each start records its arguments before running its codes line. So the first line comes
        // before R2 is appended, and the restart after exit 100 shows R2 as id arguments.
        write("codes", "echo " + p.idKey + "=R2 >> " + p.props + "; exit 100");

        List<String> starts = run(p);
        assertEquals(2, starts.size());
        assertFalse(starts.get(0).contains("=R2"));
        assertTrue(starts.get(1).contains(String.format(p.idArgs, "R2")));
    }

    @ParameterizedTest
    @EnumSource(Program.class)
    void updatesAreAppliedAtStartAndOnExitCode200(Program p) throws Exception {
        // The zip is kept outside dir; the first child copies it in as the zip update.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(tmp.resolve("bundle.zip")))) {
            zip.putNextEntry(new ZipEntry("conf/new.txt"));
            zip.write('z');
        }
        write(p.app + ".jar", "v1");
        write(p.app + ".jar-update", "v2");
        // The jar starts at v1 with v2 pending. Reading "v2" then "v3" proves the jar was replaced
        // before the first start and again after exit 200. The zip update must also be unpacked
        // into dir, and both update files removed.
        write("codes", "cat " + p.app + ".jar >> seen; echo v3 > " + p.app + ".jar-update; cp ../bundle.zip " + p.app
                + ".zip-update; exit 200", "cat " + p.app + ".jar >> seen");

        assertEquals(2, run(p).size());
        assertEquals("v2\nv3\n", Files.readString(dir.resolve("seen")));
        assertEquals("z", Files.readString(dir.resolve("conf/new.txt")));
        assertFalse(Files.exists(dir.resolve(p.app + ".jar-update")));
        assertFalse(Files.exists(dir.resolve(p.app + ".zip-update")));
    }

    @ParameterizedTest
    @EnumSource(Program.class)
    void stopAsksChildOverHttpAndDestroysItWhenRefused(Program p) throws Exception {
        List<String> paths = new ArrayList<>();
        // answer is a one-element array so the handler lambda can change the reply; on "success"
        // the handler also creates stop, which ends the first child's loop.
        String[] answer = {"success"};
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            if ("success".equals(answer[0])) {
                Files.writeString(dir.resolve("stop"), "");
            }
            ex.sendResponseHeaders(200, answer[0].length());
            try (OutputStream os = ex.getResponseBody()) {
                os.write(answer[0].getBytes());
            }
        });
        http.start();
        try {
            write(p.props, String.format(p.shutdownProps, http.getAddress().getPort()));
            // Child 1 ends by itself once stop exists and records "stopped". Child 2 never ends,
            // so only a TERM, caught by its trap, records "killed".
            write("codes", "trap 'echo killed >> seen; exit 1' TERM; while [ ! -f stop ]; do sleep 0.1; done; echo stopped >> seen",
                    "trap 'echo killed >> seen; exit 1' TERM; while true; do sleep 0.1; done");
            List<String> seen = List.of("stopped\n", "stopped\nkilled\n");
            for (int run = 1; run <= seen.size(); run++) {
                Process bootstrapper = start(p);
                Path starts = dir.resolve("starts");
                // Waits up to 20 seconds for this run's start line, then 300 ms more so the
                // child's trap is in place before the bootstrapper is destroyed.
                for (int i = 0; i < 200 && (!Files.exists(starts) || Files.readAllLines(starts).size() < run); i++) {
                    Thread.sleep(100);
                }
                Thread.sleep(300);
                bootstrapper.destroy();
                assertTrue(bootstrapper.waitFor(30, TimeUnit.SECONDS));
                assertEquals(seen.get(run - 1), Files.readString(dir.resolve("seen")));
                // From the second run on, the admin URL refuses.
                answer[0] = "no";
            }
            // Each run requested the program's shutdown path exactly once.
            assertEquals(List.of(p.shutdownPath, p.shutdownPath), paths);
        } finally {
            http.stop(0);
        }
    }

    @ParameterizedTest
    @EnumSource(Program.class)
    void bundledJavaOfParentFolderIsRun(Program p) throws Exception {
        // With no java folder inside the install, the one in the parent folder must be run.
        Files.move(dir.resolve("java"), tmp.resolve("java"));

        assertTrue(run(p).get(0).matches(String.format(p.defaultArgs, dir) + " --started-via-bootstraper"));

        // With a bash command, the line is exactly -Dvia=bash: nothing is appended to it.
        write(p.props, p.prefix + "$executeCommand$=bash -c \"java -Dvia=bash\"");
        assertEquals("-Dvia=bash", run(p).get(1));
    }

    @Test
    void serverForwardsConfigFileUnlessItIsTacServerProperties() throws Exception {
        write("agent.properties", "tacServerId=7");
        // The codes line saves the word after -cp, which must be the install path as one argument
        // despite its space.
        write("codes", "while [ \"$1\" != -cp ]; do shift; done; echo \"$2\" > seen");

        assertEquals("-XX:+UseG1GC -Dtac-server-id=7 -Dloader.path= -cp " + dir + " -jar tac-server.jar --config=agent.properties --started-via-bootstraper",
                run(Program.SERVER, "--config=agent.properties").get(0));
        assertEquals(dir + "\n", Files.readString(dir.resolve("seen")));
        // Naming the server's own default file as --config forwards no --config to the child.
        assertFalse(run(Program.SERVER, "--config=tac-server.properties").get(1).contains("--config"));
    }
}
