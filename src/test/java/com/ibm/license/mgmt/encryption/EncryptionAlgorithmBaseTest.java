package com.ibm.license.mgmt.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.encryption.service.SecurityService;
import com.ibm.license.mgmt.encryption.service.impl.SecurityServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionAlgorithmBaseTest {

	private static final String PASSWORD = "store-password";

	private static final SecurityService SERVICE = new SecurityServiceImpl();

	@TempDir
	static Path dir;

	private static KeyStoreFile file(Path path) {
		return new KeyStoreFile() {
			public String getName() {
				return path.toString();
			}

			public char[] getCph() {
				return PASSWORD.toCharArray();
			}

			public InputStream getStream() {
				return null;
			}
		};
	}

	/** A base over a new empty key store holding AES keys under the given labels. */
	private static EncryptionAlgorithmBase base(String store, String... labels) throws Exception {
		EncryptionAlgorithmBase base = new EncryptionAlgorithmBase();
		base.init(false, file(dir.resolve(store)));
		base.generateEmptyKeyStore(dir.resolve(store).toString());
		for (String label : labels) {
			base.generateKeys(new PasswordKey(label, PASSWORD));
		}
		return base;
	}

	private static KeyStore load(String type, Path path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path.toFile())) {
			store.load(in, password.toCharArray());
		}
		return store;
	}

	private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey)
			throws Exception {
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(0L), new Date(4102444800000L), new X500Name("CN=" + subject),
				subjectKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	@BeforeAll
	static void setUp() throws Exception {
		assertThrows(InitializationException.class, () -> SERVICE.init(false, file(dir.resolve("missing.jceks"))));
		base("service.jceks", "db", "token");
		SERVICE.init(false, file(dir.resolve("service.jceks")));
		assertTrue(SERVICE.isInitialized());
		SERVICE.registerPasswordKeys(new PasswordKey("db", PASSWORD), new PasswordKey("token", PASSWORD));
	}

	@Test
	void encryptsAndDecryptsPasswordsThroughTheService() throws Exception {
		String encrypted = SERVICE.encryptPassword("db", "s3cret-\u00e9");
		assertNotEquals("s3cret-\u00e9", encrypted);
		assertEquals("s3cret-\u00e9", new String(SERVICE.decryptPassword("db", encrypted), StandardCharsets.UTF_8));
		assertNotEquals(encrypted, SERVICE.encryptPassword("token", "s3cret-\u00e9"));
		assertThrows(IllegalArgumentException.class, () -> SERVICE.encryptPassword("unregistered", "x"));
		assertThrows(IllegalStateException.class, () -> SERVICE.decryptPassword("unregistered", encrypted));

		byte[] cipherText = SERVICE.encryptSymmetric(EncryptionAlgorithm.AES, SERVICE.getRegisteredKey(new PasswordKey("token", "")), new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, SERVICE.decryptSymmetric(EncryptionAlgorithm.AES,
				SERVICE.getRegisteredKey(new PasswordKey("token", "")), cipherText));
		assertThrows(IllegalArgumentException.class, () -> SERVICE.encryptSymmetric(EncryptionAlgorithm.RSA,
				SERVICE.getRegisteredKey(new PasswordKey("token", "")), new byte[1]));
		assertThrows(IllegalArgumentException.class, () -> SERVICE.getRegisteredKey(new PasswordKey("other", "")));
	}

	@Test
	void fipsModePutsTheFipsProviderRightAfterIbmjce() throws Exception {
		new EncryptionAlgorithmBase().init(true, file(dir.resolve("service.jceks")));
		List<String> names = Arrays.stream(Security.getProviders()).map(Provider::getName).toList();
		assertEquals(names.indexOf("IBMJCE") + 1, names.indexOf("IBMJCEFIPS"), names.toString());
	}

	@Test
	void managesTheKeysOfAStore() throws Exception {
		EncryptionAlgorithmBase base = base("keys.jceks");
		assertThrows(IllegalStateException.class, () -> base.registerPasswordKeys(new PasswordKey("a", PASSWORD)));
		base.generateKeys(new PasswordKey("a", PASSWORD), new PasswordKey("b", PASSWORD), new PasswordKey("c", PASSWORD));
		base.registerPasswordKeys(new PasswordKey("a", PASSWORD), new PasswordKey("b", PASSWORD));
		assertThrows(IllegalStateException.class, () -> base.registerPasswordKeys(new PasswordKey("z", PASSWORD)));

		base.removeAllKeys(new PasswordKey("a", PASSWORD), new PasswordKey("c", PASSWORD));
		KeyStore store = load("JCEKS", dir.resolve("keys.jceks"), PASSWORD);
		assertEquals(List.of("b"), java.util.Collections.list(store.aliases()));
		base.registerPasswordKeys(new PasswordKey("b", PASSWORD));

		EncryptionAlgorithmBase.addKey(base.generateRandomKeySpec(), "d", store, PASSWORD);
		assertTrue(store.isKeyEntry("d"));
		EncryptionAlgorithmBase.deleteKey("d", store);
		assertFalse(store.containsAlias("d"));
	}

	@Test
	void convertsLegacyEncodedPasswords() throws Exception {
		Field alpha1 = EncryptionAlgorithmBase.class.getDeclaredField("alpha1");
		Field alpha2 = EncryptionAlgorithmBase.class.getDeclaredField("alpha2");
		alpha1.setAccessible(true);
		alpha2.setAccessible(true);
		String plain = new String((byte[]) alpha1.get(null));
		String table = new String((byte[]) alpha2.get(null));
		StringBuilder encoded = new StringBuilder("x");
		for (char c : "Legacy-Pass=42".toCharArray()) {
			encoded.append(table.charAt(plain.indexOf(c)));
		}
		encoded.append('x');

		assertEquals("Legacy-Pass=42", SERVICE.decrypt(encoded.toString(), EncryptionAlgorithm.TLM_ENCODE));
		assertThrows(IllegalArgumentException.class, () -> SERVICE.decrypt("x&x", EncryptionAlgorithm.TLM_ENCODE));
		assertThrows(IllegalArgumentException.class, () -> SERVICE.decrypt(encoded.toString(), EncryptionAlgorithm.AES));
		EncryptionAlgorithmBase base = base("legacy.jceks", "legacy");
		base.registerPasswordKeys(new PasswordKey("legacy", PASSWORD));
		String converted = base.convertPassword("legacy", encoded.toString());
		assertEquals("Legacy-Pass=42", new String(base.decryptPassword("legacy", converted), StandardCharsets.UTF_8));
	}

	@Test
	void writesACertificateSigningRequestAndItsEncryptedKey() throws Exception {
		Path csr = dir.resolve("request.csr");
		Path key = dir.resolve("request.key");
		base("csr.jceks").createCertificateSigningRequestAndKeys(csr.toString(), key.toString(), "key-pass", "host.example",
				"Licensing", "Example Org", "US");

		PKCS10CertificationRequest request;
		try (PEMParser parser = new PEMParser(Files.newBufferedReader(csr))) {
			request = (PKCS10CertificationRequest) parser.readObject();
		}
		X500Name subject = request.getSubject();
		assertEquals("host.example", subject.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
		assertEquals("Licensing", subject.getRDNs(BCStyle.OU)[0].getFirst().getValue().toString());
		assertEquals("Example Org", subject.getRDNs(BCStyle.O)[0].getFirst().getValue().toString());
		assertEquals("US", subject.getRDNs(BCStyle.C)[0].getFirst().getValue().toString());
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));

		String pem = Files.readString(key);
		assertTrue(pem.startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----"));
		EncryptedPrivateKeyInfo encrypted = new EncryptedPrivateKeyInfo(Base64.getMimeDecoder()
				.decode(pem.replaceAll("-----[A-Z ]+-----", "")));
		// PBES2 with AES-256, and a 2048 bit RSA key
		String algorithm = encrypted.getAlgParameters().toString();
		assertEquals("PBEWithHmacSHA256AndAES_256", algorithm);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec("key-pass".toCharArray())),
				encrypted.getAlgParameters());
		RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(encrypted.getKeySpec(cipher));
		RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new java.security.spec.X509EncodedKeySpec(request.getSubjectPublicKeyInfo().getEncoded()));
		assertEquals(publicKey.getModulus(), privateKey.getModulus());
		assertEquals(2048, publicKey.getModulus().bitLength());
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec("wrong".toCharArray())),
				encrypted.getAlgParameters());
		assertThrows(Exception.class, () -> encrypted.getKeySpec(cipher));
	}

	@Test
	void convertsAP12StoreToPkcs12AndCms() throws Exception {
		KeyPair ca = rsa();
		KeyPair leaf = rsa();
		X509Certificate caCertificate = certificate("ca", ca, "ca", ca.getPrivate());
		X509Certificate leafCertificate = certificate("leaf", leaf, "ca", ca.getPrivate());
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setCertificateEntry("ca", caCertificate);
		p12.setKeyEntry("client", leaf.getPrivate(), "p12-pass".toCharArray(), new Certificate[] { leafCertificate, caCertificate });
		Path input = dir.resolve("input.p12");
		try (OutputStream out = new FileOutputStream(input.toFile())) {
			p12.store(out, "p12-pass".toCharArray());
		}

		EncryptionAlgorithmBase base = base("p12.jceks");
		for (boolean os400 : new boolean[] { true, false }) {
			Path output = dir.resolve("output-" + os400);
			base.convertP12(input.toString(), "p12-pass", output.toString(), "out-pass", "client", os400);
			KeyStore converted = load(os400 ? "PKCS12" : "CMS", output, "out-pass");
			assertEquals(leaf.getPrivate(), converted.getKey("client", "out-pass".toCharArray()));
			assertEquals(leafCertificate, converted.getCertificate("client"));
			assertEquals(caCertificate, converted.getCertificate("ca"));
		}
		assertThrows(Exception.class, () -> base.convertP12(input.toString(), "p12-pass", dir.resolve("x").toString(),
				"out-pass", "ca", true));
	}

	@Test
	void signsAndVerifies() throws Exception {
		KeyPair keys = rsa();
		X509Certificate certificate = certificate("signer", keys, "signer", keys.getPrivate());
		EncryptionAlgorithmBase base = base("sign.jceks", "aes");
		KeyStore store = load("JCEKS", dir.resolve("sign.jceks"), PASSWORD);
		store.setKeyEntry("signer", keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { certificate });
		try (OutputStream out = new FileOutputStream(dir.resolve("sign.jceks").toFile())) {
			store.store(out, PASSWORD.toCharArray());
		}
		base.registerPasswordKeys(new PasswordKey("signer", PASSWORD));

		byte[] data = "signed data".getBytes(StandardCharsets.UTF_8);
		byte[] signature = base.generateSignature(EncryptionAlgorithm.SHA256_WITH_RSA, new PasswordKey("signer", PASSWORD),
				new ByteArrayInputStream(data));
		assertArrayEquals(signature, EncryptionAlgorithmBase.generateSignature(EncryptionAlgorithm.SHA256_WITH_RSA,
				keys.getPrivate(), new ByteArrayInputStream(data)));
		assertTrue(EncryptionAlgorithmBase.verifySignature(EncryptionAlgorithm.SHA256_WITH_RSA, keys.getPublic(),
				new ByteArrayInputStream(signature), new ByteArrayInputStream(data)));
		assertEquals(certificate, base.getCertificate("signer"));
		assertTrue(EncryptionAlgorithmBase.verifySignature(EncryptionAlgorithm.SHA256_WITH_RSA, base.getCertificate("signer"),
				new ByteArrayInputStream(signature), new ByteArrayInputStream(data)));
		assertFalse(EncryptionAlgorithmBase.verifySignature(EncryptionAlgorithm.SHA256_WITH_RSA, certificate,
				new ByteArrayInputStream(signature), new ByteArrayInputStream("altered data".getBytes(StandardCharsets.UTF_8))));
		assertThrows(IllegalArgumentException.class, () -> base.getCertificate("none"));
		assertThrows(IllegalArgumentException.class, () -> EncryptionAlgorithmBase.generateSignature(
				EncryptionAlgorithm.SHA256_WITH_RSA, keys.getPrivate(), null));
	}

	@Test
	void givesSeededRandomGenerators() {
		byte[] first = new byte[16];
		byte[] second = new byte[16];
		SERVICE.getSecureRandom(42L).nextBytes(first);
		SERVICE.getSecureRandom(42L).nextBytes(second);
		assertArrayEquals(first, second);
		SERVICE.getCurrentSecureRandom(7L).nextBytes(second);
		assertFalse(Arrays.equals(first, second));
	}
}
