/*
 * Merges properties files shipped in this plugin's dependency jars into the project's Eclipse
 * .settings directory during resource generation. execute checks the skip flag and that .settings
 * exists. collectArtifacts gathers the dependencies declared on this plugin in pluginManagement
 * and in the build plugins. processJarFile then reads each jar's top-level files under settings/.
 * processSettingsFile overlays each of those files onto the same-named file in .settings and
 * writes the result back.
 */
package org.quaverel.m2e;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * No project dependencies are resolved because the jars come from this plugin's own descriptor
 * artifact map, not from the project.
 */
@Mojo(name = "eclipse-settings", defaultPhase = LifecyclePhase.GENERATE_RESOURCES, requiresDependencyResolution = ResolutionScope.NONE)
public class EclipseSettingsComplementor extends AbstractMojo {

	private static final String SETTINGS_DIRECTORY_IN_PROJECT = ".settings";
	private static final String SETTINGS_DIRECTORY_IN_JAR = "settings";
	
	@Parameter(defaultValue = "${project}", readonly = true, required = true)
	protected MavenProject project;
	
	@Parameter(defaultValue = "${plugin}", readonly = true, required = true)
	private PluginDescriptor plugin;
				
	@Parameter
	private boolean skip;
	
	public void execute() throws MojoExecutionException, MojoFailureException {
		if (skip) {
			return;
		}
		
		Path settingsPath = Paths.get(project.getBasedir().getPath(), SETTINGS_DIRECTORY_IN_PROJECT);
		// The goal never creates .settings, so a project without that directory is left untouched.
		if (!settingsPath.toFile().isDirectory()) {
			return;
		}
		
		try {
			var artifacts = collectArtifacts();
			processArtifacts(artifacts);
		} catch (IOException e) {
			throw new MojoExecutionException("", e);
		}
	}

	private Set<Artifact> collectArtifacts() {
		var artifacts = new HashSet<Artifact>();
		
		var pluginManagement = project.getBuild().getPluginManagement();
		if (pluginManagement != null) {
			// Plugin management entries are read as well, so dependencies declared only there also
			// count; both sources feed one set.
			artifacts.addAll(getDependenciesAsArtifacts(pluginManagement.getPluginsAsMap()));
		}
		artifacts.addAll(getDependenciesAsArtifacts(project.getBuild().getPluginsAsMap()));

		return artifacts;
	}
	
	private Set<Artifact> getDependenciesAsArtifacts(Map<String, Plugin> plugins) {
		var artifacts = new HashSet<Artifact>();
		
		var thisPlugin = plugins.get(getThisPluginKey());
		if (thisPlugin != null) {
			for (var dependency : thisPlugin.getDependencies()) {
				var dependencyKey = dependency.getGroupId() + ":" + dependency.getArtifactId();
				// A declared dependency is used only if it appears in the plugin's resolved
				// artifact map under a "groupId:artifactId" key such as "g:a"; unresolved ones are
				// dropped.
				var dependencyArtifact = plugin.getArtifactMap().get(dependencyKey);
				if (dependencyArtifact != null) {
					artifacts.add(dependencyArtifact);
				}
			}
		}
		
		return artifacts;
	}
	
	private String getThisPluginKey() {
		return plugin.getGroupId() + ":" + plugin.getArtifactId();
	}
	
	private void processArtifacts(Set<Artifact> artifacts) throws IOException {
		for (var artifact : artifacts) {
			// Hash set order is undefined, so when two jars give the same key in the same file,
			// which value ends up stored is not fixed.
			processJarFile(artifact.getFile());
		}
	}
	
	private void processJarFile(File jarFile) throws IOException {
		String pathPrefix = SETTINGS_DIRECTORY_IN_JAR + "/";
		
		try (var jar = new JarFile(jarFile)) {
			var jarEntries = jar.entries();
			while (jarEntries.hasMoreElements()) {
				var jarEntry = jarEntries.nextElement();
				if (jarEntry.isDirectory()) {
					continue;
				}
				
				var jarEntryPath = jarEntry.getName();
				if (!jarEntryPath.startsWith(pathPrefix)) {
					continue;
				}
				
				// only files directly inside the settings directory are used
				var fileName = jarEntryPath.substring(pathPrefix.length());
				// For example, "settings/a.prefs" yields "a.prefs" and is merged, while
				// "settings/sub/a.prefs" yields "sub/a.prefs" and is skipped.
				if (fileName.indexOf('/') >= 0) {
					continue;
				}
				
				try (var jarEntryInputStream = jar.getInputStream(jarEntry)) {
					processSettingsFile(fileName, jarEntryInputStream);
				}
			}
		}
	}
		
	private void processSettingsFile(String fileName, InputStream inputStream) throws IOException {
		var targetPath = Paths.get(project.getBasedir().getPath(), SETTINGS_DIRECTORY_IN_PROJECT, fileName);
		
		var settings = new Properties();
		
		// If the target file does not exist yet, merging starts from empty properties and the file
		// is created on store.
		try (var targetInputStream = new FileInputStream(targetPath.toFile())) {
			settings.load(targetInputStream);
		} catch (FileNotFoundException e) {
			// ignore
		}

		var complementarySettings = new Properties();
		complementarySettings.load(inputStream);

		// Jar values replace existing values for the same key, while keys found only in the
		// project file are kept.
		settings.putAll(complementarySettings);
		
		try (var targetOutputStream = new FileOutputStream(targetPath.toFile())) {
			// The whole file is rewritten in Properties format, with a date comment line and no
			// fixed key order.
			settings.store(targetOutputStream, null);
		}
	}
}
