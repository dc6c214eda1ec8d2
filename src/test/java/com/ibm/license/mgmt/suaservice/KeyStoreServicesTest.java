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

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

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
}
