// Stand-in for the host framework's Base64 codec of serialized objects (multi-column keys).
package com.ec.eccore.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Base64 {

	public String encode(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	public Object decode(String text) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
			return in.readObject();
		}
	}
}
