/*
 * Tests run the settings mojo against a temporary project. setUp builds a pom file, an empty
 * .settings folder, a plugin descriptor whose only artifact is a jar with three prefs entries
 * under settings/, and a build entry for the same plugin that depends on "prefs". Each test adds
 * that entry to the build plugins or to plugin management, calls execute, and inspects .settings.
 * The private skip and plugin fields are set by reflection.
 */
package org.quaverel.m2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginManagement;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EclipseSettingsComplementorTest {

	private static final String GROUP_ID = "org.quaverel.m2e";
	private static final String ARTIFACT_ID = "eclipse-settings-maven-plugin";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final EclipseSettingsComplementor mojo = new EclipseSettingsComplementor();
	private final PluginDescriptor descriptor = new PluginDescriptor();
	private final Plugin pluginEntry = new Plugin();
	private File settings;

	@Before
	public void setUp() throws Exception {
		mojo.project = new MavenProject();
		mojo.project.setFile(temp.newFile("pom.xml"));
		settings = temp.newFolder(".settings");
		descriptor.setGroupId(GROUP_ID);
		descriptor.setArtifactId(ARTIFACT_ID);
		set("plugin", descriptor);
		pluginEntry.setGroupId(GROUP_ID);
		pluginEntry.setArtifactId(ARTIFACT_ID);
		pluginEntry.addDependency(dependency("prefs"));

		var jar = temp.newFile("prefs.jar");
		try (var out = new JarOutputStream(new FileOutputStream(jar))) {
			// The nested sub/c.prefs entry sits beside the two top-level ones, so the merge test
			// can check which levels of the jar get copied.
			for (var name : new String[] { "a.prefs", "b.prefs", "sub/c.prefs" }) {
				out.putNextEntry(new JarEntry("settings/" + name));
				out.write("shared=jar\n".getBytes());
			}
		}
		descriptor.setArtifacts(List.of(artifact(jar)));
	}

	@Test
	public void mergesJarSettingsIntoProjectSettings() throws Exception {
		// The project file and the jar both define shared, so the assertions show which value
		// wins, while own exists only in the project and must survive the merge.
		Files.writeString(new File(settings, "a.prefs").toPath(), "shared=project\nown=project\n");
		mojo.project.getBuild().addPlugin(pluginEntry);

		mojo.execute();

		var a = load("a.prefs");
		assertEquals("jar", a.getProperty("shared"));
		assertEquals("project", a.getProperty("own"));
		assertEquals("jar", load("b.prefs").getProperty("shared"));
		// Only a.prefs and b.prefs may appear, so the nested c.prefs from the jar must not be
		// written into .settings.
		assertEquals(Set.of("a.prefs", "b.prefs"), Set.of(settings.list()));
	}

	@Test
	public void writesNothingWhenSkippedOrWithoutSettingsFolder() throws Exception {
		mojo.project.getBuild().addPlugin(pluginEntry);
		set("skip", true);
		mojo.execute();
		// With skip set, the folder must stay empty even though the plugin entry is present.
		assertEquals(0, settings.list().length);

		set("skip", false);
		// The folder is still empty, so delete succeeds, and the second run must not recreate the
		// folder.
		settings.delete();
		mojo.execute();
		assertFalse(settings.exists());
	}

	@Test
	public void readsPluginManagementAndSkipsUnresolvedDependencies() throws Exception {
		// No descriptor artifact has the coordinates of "unresolved", yet execute must still
		// finish normally.
		pluginEntry.addDependency(dependency("unresolved"));
		var management = new PluginManagement();
		management.addPlugin(pluginEntry);
		mojo.project.getBuild().setPluginManagement(management);

		mojo.execute();

		// b.prefs did not exist before the run, so its presence shows the plugin-management entry
		// was read.
		assertTrue(new File(settings, "b.prefs").isFile());
	}

	@Test(expected = MojoExecutionException.class)
	public void failsBuildWhenArtifactIsNoJar() throws Exception {
		mojo.project.getBuild().addPlugin(pluginEntry);
		var notJar = temp.newFile("prefs.txt");
		Files.writeString(notJar.toPath(), "shared=jar\n");
		// The plain text file replaces the jar as the only artifact, and execute must fail with
		// MojoExecutionException.
		descriptor.setArtifacts(List.of(artifact(notJar)));

		mojo.execute();
	}

	private void set(String field, Object value) throws Exception {
		var declared = EclipseSettingsComplementor.class.getDeclaredField(field);
		declared.setAccessible(true);
		declared.set(mojo, value);
	}

	private static Dependency dependency(String artifactId) {
		var dependency = new Dependency();
		dependency.setGroupId("test");
		dependency.setArtifactId(artifactId);
		dependency.setVersion("1");
		return dependency;
	}

	private static DefaultArtifact artifact(File file) {
		// The coordinates test:prefs:1 mirror those built by dependency("prefs").
		var artifact = new DefaultArtifact("test", "prefs", "1", "runtime", "jar", null, new DefaultArtifactHandler("jar"));
		artifact.setFile(file);
		return artifact;
	}

	private Properties load(String name) throws Exception {
		var properties = new Properties();
		try (var in = new FileInputStream(new File(settings, name))) {
			properties.load(in);
		}
		return properties;
	}
}
