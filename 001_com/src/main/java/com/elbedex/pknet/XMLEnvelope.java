/*
 * Signs and verifies XML with the JDK XML digital signature API. sign parses the document, builds
 * the XAdES properties and appends one enveloped signature with two references to the root. verify
 * marks the Id attributes and validates each ds:Signature with the first KeyInfo certificate. It
 * then checks that certificate's digest against the signed properties and describes the signer
 * through Envelope.chainOf and Envelope.describe. Both methods share the factory and the helpers
 * that build and search elements.
 */
package com.elbedex.pknet;

import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML signatures: signs an XML document with an enveloped XAdES-BES signature
 * (RSA-SHA256; the signer's chain in KeyInfo; signing time and signing
 * certificate as signed properties) and verifies the signatures of a document.
 */
public class XMLEnvelope {

	/**
	 * The XAdES namespace, and the reference Type used for the element that holds the signed
	 * properties.
	 */
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";

	private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

	/** Signs the XML document read from <code>in</code> and writes it, signature enveloped, to <code>out</code>. */
	public void sign(InputStream in, Credential credential, OutputStream out) throws PKNetException {
		Envelope.checkInitialized();
		if (credential == null || credential.getCertificate() == null)
			throw new PKNetException(Envelope.SIGN_ERROR, "no credential to sign with");
		try {
			Document doc = parse(in);
			X509Certificate cert = credential.getCertificate();
			// A random id names the signature; the SignedProperties Id and the
			// QualifyingProperties Target are derived from it.
			String id = "Signature-" + UUID.randomUUID();
			Element props = signedProperties(doc, id + "-SignedProperties", cert);
			Element qualifying = add(doc.createElementNS(XADES, "xades:QualifyingProperties"), props);
			qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
			qualifying.setAttribute("Target", "#" + id);

			DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
			// The empty URI covers the whole document. The enveloped transform removes this
			// signature from what is digested, so appending the signature does not change the
			// digest.
			Reference document = factory.newReference("", sha256,
					List.of(transform(Transform.ENVELOPED), transform(CanonicalizationMethod.EXCLUSIVE)), null, null);
			// The second reference digests SignedProperties through its Id, so the signing time
			// and the certificate digest are signed too.
			Reference properties = factory.newReference("#" + props.getAttribute("Id"), sha256,
					List.of(transform(CanonicalizationMethod.EXCLUSIVE)), SIGNED_PROPERTIES, null);
			SignedInfo signedInfo = factory.newSignedInfo(
					factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(document, properties));
			KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
			X509Certificate[] chain = credential.getCertificateChain();
			// KeyInfo holds the chain, or the certificate alone when there is none; verify treats
			// the first entry as the signer.
			KeyInfo keyInfo = keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(
					List.of(chain != null && chain.length > 0 ? chain : new X509Certificate[] { cert }))));

			// The signature element is appended as a child of the document's root element.
			DOMSignContext context = new DOMSignContext(credential.getPrivateKey(), doc.getDocumentElement());
			context.setDefaultNamespacePrefix("ds");
			// Id must be declared an ID attribute, or the "#..." reference to the properties
			// cannot be resolved while signing.
			context.setIdAttributeNS(props, null, "Id");
			factory.newXMLSignature(signedInfo, keyInfo,
					List.of(factory.newXMLObject(List.of(new DOMStructure(qualifying)), null, null, null)), id, null)
					.sign(context);
			// An identity transform writes the signed DOM to out.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		} catch (PKNetException e) {
			throw e;
		} catch (Exception e) {
			throw new PKNetException(Envelope.SIGN_ERROR, "cannot sign the XML document: " + e.getMessage());
		}
	}

	/**
	 * Verifies the XML signatures of the document read from <code>in</code>. A
	 * signature whose value, references or signing certificate do not match is
	 * counted among the invalid ones.
	 */
	public XMLVerifyInfo verify(InputStream in) throws PKNetException {
		Envelope.checkInitialized();
		try {
			Document doc = parse(in);
			NodeList props = doc.getElementsByTagNameNS(XADES, "SignedProperties");
			for (int i = 0; i < props.getLength(); i++)
				((Element) props.item(i)).setIdAttributeNS(null, "Id", true);
			NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			// A document without any signature is an error, not an empty result.
			if (signatures.getLength() == 0)
				throw new PKNetException(Envelope.VERIFY_ERROR, "no XML signature in the document");
			XMLSigner[] signers = new XMLSigner[signatures.getLength()];
			int invalid = 0;
			for (int i = 0; i < signers.length; i++) {
				Element element = (Element) signatures.item(i);
				XMLSignature signature = factory.unmarshalXMLSignature(new DOMStructure(element));
				List certs = certificates(signature);
				// A signature without X.509 certificates in its KeyInfo aborts the whole
				// verification.
				if (certs.isEmpty())
					throw new PKNetException(Envelope.VERIFY_ERROR, "signer certificate missing");
				X509Certificate cert = (X509Certificate) certs.get(0);
				DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), element);
				// Caching keeps each reference's digested data, which newSigner reads back through
				// getDigestInputStream.
				context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
				Element signed = first(element, XADES, "SignedSignatureProperties");
				// A signature is valid only if core validation passes, it holds
				// SignedSignatureProperties, and the first DigestValue under them (the CertDigest
				// one) equals the signer certificate's SHA-256 digest. Failures are counted, not
				// thrown.
				boolean valid = signature.validate(context) && signed != null
						&& certDigest(cert).equals(text(signed, XMLSignature.XMLNS, "DigestValue"));
				if (!valid)
					invalid++;
				// A signer is described even when its signature is invalid.
				signers[i] = newSigner(signature, cert, certs, signed);
			}
			return new XMLVerifyInfo(signers, invalid);
		} catch (PKNetException e) {
			throw e;
		} catch (Exception e) {
			throw new PKNetException(Envelope.VERIFY_ERROR, "cannot verify the XML document: " + e.getMessage());
		}
	}

	private static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// A document with a DOCTYPE declaration fails to parse, which ends as SIGN_ERROR or
		// VERIFY_ERROR.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(in);
	}

	private Transform transform(String algorithm) throws Exception {
		return factory.newTransform(algorithm, (TransformParameterSpec) null);
	}

	/** XAdES SignedProperties: signing time and the signing certificate's digest and issuer/serial. */
	private static Element signedProperties(Document doc, String id, X509Certificate cert) throws Exception {
		Element digestMethod = doc.createElementNS(XMLSignature.XMLNS, "ds:DigestMethod");
		digestMethod.setAttribute("Algorithm", DigestMethod.SHA256);
		Element certDigest = add(doc.createElementNS(XADES, "xades:CertDigest"), digestMethod,
				element(doc, XMLSignature.XMLNS, "ds:DigestValue", certDigest(cert)));
		// The issuer name is written in RFC 2253 form and the serial in decimal.
		Element issuerSerial = add(doc.createElementNS(XADES, "xades:IssuerSerial"),
				element(doc, XMLSignature.XMLNS, "ds:X509IssuerName", cert.getIssuerX500Principal().getName()),
				element(doc, XMLSignature.XMLNS, "ds:X509SerialNumber", cert.getSerialNumber().toString()));
		// The signing time is the current instant cut to whole seconds, in ISO form ending in Z,
		// which newSigner reads back with OffsetDateTime.parse.
		Element signed = add(doc.createElementNS(XADES, "xades:SignedSignatureProperties"),
				element(doc, XADES, "xades:SigningTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()),
				add(doc.createElementNS(XADES, "xades:SigningCertificate"),
						add(doc.createElementNS(XADES, "xades:Cert"), certDigest, issuerSerial)));
		Element props = add(doc.createElementNS(XADES, "xades:SignedProperties"), signed);
		props.setAttribute("Id", id);
		return props;
	}

	private static String certDigest(X509Certificate cert) throws Exception {
		// Encodes the 32-byte SHA-256 digest of the DER certificate as 44 Base64 characters, one
		// of them padding.
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
	}

	private static Element element(Document doc, String ns, String name, String text) {
		Element e = doc.createElementNS(ns, name);
		e.setTextContent(text);
		return e;
	}

	private static Element add(Element parent, Element... children) {
		for (Element child : children)
			parent.appendChild(child);
		// Returning the parent lets calls nest, building a subtree in one expression.
		return parent;
	}

	private static Element first(Element parent, String ns, String name) {
		NodeList nodes = parent.getElementsByTagNameNS(ns, name);
		// Searches all descendants in document order and returns the first match, or null.
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	private static String text(Element parent, String ns, String name) {
		Element e = first(parent, ns, name);
		return e == null ? null : e.getTextContent().trim();
	}

	/** The certificates of the KeyInfo's X509Data, the signer's first. */
	private static List certificates(XMLSignature signature) throws Exception {
		List certs = new ArrayList();
		// A missing KeyInfo gives an empty list; each certificate is rebuilt from its encoding as
		// an IAIK certificate, in KeyInfo order.
		for (Iterator i = signature.getKeyInfo() == null ? List.of().iterator()
				: signature.getKeyInfo().getContent().iterator(); i.hasNext();) {
			Object content = i.next();
			if (content instanceof X509Data)
				for (Object o : ((X509Data) content).getContent())
					if (o instanceof java.security.cert.X509Certificate)
						certs.add(new X509Certificate(((java.security.cert.X509Certificate) o).getEncoded()));
		}
		return certs;
	}

	/** The signer's description, built field by field as Envelope does, with the data each reference covers. */
	private static XMLSigner newSigner(XMLSignature signature, X509Certificate cert, List certs, Element signed)
			throws Exception {
		XMLSigner signer = new XMLSigner();
		// The chain is built at level 2, so every XML signer gets a computed certificate status.
		Envelope.describe(signer, cert, Envelope.chainOf((X509Certificate[]) certs.toArray(new X509Certificate[0]), cert, 2));
		String time = signed == null ? null : text(signed, XADES, "SigningTime");
		signer.signingTime = time == null ? null : Date.from(OffsetDateTime.parse(time).toInstant());
		for (Object o : signature.getSignedInfo().getReferences()) {
			Reference reference = (Reference) o;
			// Null when no data was cached for the reference, which leaves that reference's data
			// null.
			InputStream data = reference.getDigestInputStream();
			signer.addReference(new XMLReference(
					new XMLReferenceData(reference.getURI(), data == null ? null : data.readAllBytes())));
		}
		return signer;
	}
}
