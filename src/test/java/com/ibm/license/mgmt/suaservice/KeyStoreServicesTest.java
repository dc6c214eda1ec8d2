package com.ibm.license.mgmt.suaservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.license.mgmt.encryption.EncryptionUtils;
import com.ibm.license.mgmt.r2.encryption.service.SecurityServiceForR2;
import com.ibm.license.mgmt.r2.encryption.service.impl.SecurityServiceForR2Impl;
import com.ibm.license.mgmt.suaservice.impl.SUASecurityServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in target/test-run, on a copy of the key stores in resources/security (pom.xml).
 */
class KeyStoreServicesTest {

	private static final String NON_ASCII = "p\u00e4ss-\u20ac-\u65e5";

	@Test
	void suaEncryptsAndDecryptsPasswordsAndTokens() throws Exception {
		SUASecurityService service = SUASecurityServiceImpl.getInstance();
		String password = service.encryptDatabasePassword(NON_ASCII);
		String token = service.encryptToken(NON_ASCII);
		assertTrue(password.startsWith("{encrypted}"));
		assertTrue(token.startsWith("{encrypted}"));
		assertNotEquals(password, token);
		assertEquals(NON_ASCII, service.decryptDatabasePassword(password));
		assertEquals(NON_ASCII, service.decryptToken(token));
		assertEquals("plain", service.decryptDatabasePassword(service.encryptDatabasePassword("plain")));

		assertEquals(password, service.encryptDatabasePassword(password));
		assertEquals(token, service.encryptToken(token));
		assertEquals("not encrypted", service.decryptDatabasePassword("not encrypted"));
		assertEquals("not encrypted", service.decryptToken("not encrypted"));
		assertNull(service.encryptDatabasePassword(null));
		assertNull(service.decryptDatabasePassword(null));
		assertNull(service.encryptToken(null));
		assertNull(service.decryptToken(null));
	}

	private static byte[] dataCollectorKey() throws Exception {
		KeyStore store = KeyStore.getInstance("JCEKS");
		try (InputStream in = new FileInputStream("resources/security/keys_vmmdc.jceks")) {
			store.load(in, EncryptionUtils.getKeyStorePassword().toCharArray());
		}
		return store.getKey("dataCollectorKey", EncryptionUtils.getKeyStorePassword().toCharArray()).getEncoded();
	}

	@Test
	void dataCollectorEncryptsPasswordsAndRegeneratesItsKey() throws Exception {
		SecurityServiceForR2 service = SecurityServiceForR2Impl.getInstance();
		String encrypted = service.encryptPassword(NON_ASCII);
		assertTrue(encrypted.startsWith("{encrypted}"));
		assertEquals(NON_ASCII, service.decryptPassword(encrypted));
		assertNull(service.encryptPassword(null));
		assertNull(service.decryptPassword(null));

		byte[] before = dataCollectorKey();
		service.regenarateKeysForVMMDC();
		assertFalse(Arrays.equals(before, dataCollectorKey()));
	}

	/** Round-trips a text through a service's encrypt and decrypt methods, called by name. */
	private static void assertRoundTrip(Object service, String encrypt, String decrypt) throws Exception {
		Method encryptMethod = service.getClass().getMethod(encrypt, String.class);
		String encrypted = (String) encryptMethod.invoke(service, NON_ASCII);
		assertTrue(encrypted.startsWith("{encrypted}"));
		assertEquals(NON_ASCII, service.getClass().getMethod(decrypt, String.class).invoke(service, encrypted));
	}

	@Test
	void servicesRunFromTheJarReadTheStoresPackagedInIt(@TempDir Path dir) throws Exception {
		Path classes = Path.of(SUASecurityServiceImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path jar = dir.resolve("library.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
				Stream<Path> files = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
			}
		}
		List<URL> classpath = new ArrayList<>(List.of(jar.toUri().toURL()));
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				classpath.add(Path.of(entry).toUri().toURL());
			}
		}
		try (URLClassLoader loader = new URLClassLoader(classpath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Object sua = loader.loadClass(SUASecurityServiceImpl.class.getName()).getMethod("getInstance").invoke(null);
			assertRoundTrip(sua, "encryptDatabasePassword", "decryptDatabasePassword");
			assertRoundTrip(sua, "encryptToken", "decryptToken");
			Object dataCollector = loader.loadClass(SecurityServiceForR2Impl.class.getName()).getMethod("getInstance").invoke(null);
			assertRoundTrip(dataCollector, "encryptPassword", "decryptPassword");
		}
	}
}
