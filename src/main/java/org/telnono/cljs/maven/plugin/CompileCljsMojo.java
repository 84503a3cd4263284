/*
 * Runs the ClojureScript compiler as an external clj process in Maven's compile phase and writes
 * the compiled script under the build output directory. execute resolves the target paths from the
 * parameters and builds the command line. It then starts the process on Maven's console and waits
 * for it. On exit status 0 it deletes the intermediate directory; any other status fails the
 * build.
 */
package org.telnono.cljs.maven.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "cljs", defaultPhase = LifecyclePhase.COMPILE)
public class CompileCljsMojo extends AbstractMojo {

    /**
     * Passed verbatim as the --compile-opts argument; classPath below is likewise passed verbatim
     * after -Scp.
     */
    @Parameter(defaultValue = "blah", property = "compileOpts", required = true)
    private String compileOpts;
    @Parameter(defaultValue = "blah", property = "classPath", required = true)
    private String classPath;
    @Parameter(defaultValue = "${project.build.outputDirectory}", property = "outputDirectory", required = true)
    private File outputDirectory;
    @Parameter(defaultValue = "js/main.js", property = "outputTo", required = true)
    private String outputTo;
    @Parameter(defaultValue = "out", property = "outputDir", required = true)
    private String outputDir;
    @Parameter(defaultValue = "false", property = "verbose", required = true)
    private boolean verbose;

    public void execute() throws MojoExecutionException {
        final Log log = getLog();

        // Output file and intermediate directory, both under the build output directory
        final Path targetFile = outputDirectory.toPath().resolve(outputTo);
        // With defaults and an output directory of target/classes, this gives target/classes/out,
        // and targetFile is target/classes/js/main.js.
        final Path targetDir = Paths.get(outputDirectory.toString(), outputDir);

        // Prepare clj invocation
        ProcessBuilder pb = new ProcessBuilder("clj", "-Scp", classPath, "-M", "--main", "cljs.main", "--compile-opts", compileOpts, "--output-dir", targetDir.toString(), "--output-to", targetFile.toString(), "--compile");

        if (verbose) {
            // Maven prints debug messages only when run with debug output, so verbose alone does
            // not make this line visible.
            log.debug(pb.command().toString());
        }
        Process p = null;

        // Compile
        log.info("Compiling Clojurescript sources. This may take a while...");
        try {
            // inheritIO sends the compiler's output straight to the build console, so nothing is
            // captured here.
            p = pb.inheritIO().start();
        } catch (IOException ex) {
            Logger.getLogger(CompileCljsMojo.class.getName()).log(Level.SEVERE, null, ex);
            // For example, clj missing from the PATH ends up here and fails the build.
            throw new MojoExecutionException("Could not start the Clojurescript compiler.", ex);
        }
        try {
            p.waitFor();
        } catch (InterruptedException ex) {
            Logger.getLogger(CompileCljsMojo.class.getName()).log(Level.SEVERE, null, ex);
        }
        int exitStatus = p.exitValue();
        if (exitStatus == 0) {
            // Cleanup
            log.info("Clojurescript compilation succeeded. Cleaning up.");
            try {
                // The compiled file survives only if outputTo lies outside outputDir; a failed
                // delete is logged and the build still succeeds.
                FileUtils.deleteDirectory(targetDir.toFile());
            } catch (IOException ex) {
                Logger.getLogger(CompileCljsMojo.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // A nonzero exit fails the build.
            throw new MojoExecutionException("Abnormal termination for Clojurescript compilation. Exit status: " + exitStatus);
        }
    }
}
