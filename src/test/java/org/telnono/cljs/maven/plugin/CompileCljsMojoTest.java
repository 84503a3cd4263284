/*
 * Tests CompileCljsMojo end to end by writing its private parameter fields through reflection,
 * running execute on ClojureScript sources found under src/test/cljs, and checking the output in a
 * temporary folder. One test expects a bundle holding both namespaces and no leftover "out"
 * folder; the other expects broken.core to raise MojoExecutionException.
 */
package org.telnono.cljs.maven.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompileCljsMojoTest {

    /**
     * A fresh root per test keeps one test's output from affecting the other.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Sets the parameter fields as Maven does, with outputTo and outputDir at their defaults.
    private CompileCljsMojo mojo(String main) throws Exception {
        CompileCljsMojo mojo = new CompileCljsMojo();
        set(mojo, "classPath", new File("src/test/cljs").getAbsolutePath() + File.pathSeparator
                + System.getProperty("java.class.path"));
        set(mojo, "compileOpts", "{:main " + main + " :optimizations :simple}");
        set(mojo, "outputDirectory", tmp.getRoot());
        set(mojo, "outputTo", "js/main.js");
        set(mojo, "outputDir", "out");
        return mojo;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on CompileCljsMojo itself, so a renamed or
        // inherited field throws NoSuchFieldException.
        Field field = CompileCljsMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void compilesBothNamespacesAndRemovesIntermediateFolder() throws Exception {
        mojo("hello.core").execute();

        // The relative outputTo "js/main.js" ends up under outputDirectory.
        String js = new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("js/main.js")), StandardCharsets.UTF_8);
        assertTrue(js.contains("hello.greet.greeting"));
        assertTrue(js.contains("hello.core"));
        // Passes only if execute deleted the intermediate outputDir.
        assertFalse(new File(tmp.getRoot(), "out").exists());
    }

    @Test(expected = MojoExecutionException.class)
    public void syntaxErrorFailsTheBuild() throws Exception {
        mojo("broken.core").execute();
    }
}
