package com.torlelin.uiautomator.test.executor;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A namespace context that knows one prefix.
 */
public class SimpleNamespaceResolver implements NamespaceContext {
	private final String prefix;
	private final String uri;

	public SimpleNamespaceResolver(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		return this.prefix.equals(prefix) ? uri : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String uri) {
		return this.uri.equals(uri) ? prefix : null;
	}

	@Override
	public Iterator<String> getPrefixes(String uri) {
		return this.uri.equals(uri) ? Collections.singletonList(prefix).iterator()
				: Collections.<String>emptyIterator();
	}
}
