// Stand-in for the GPU (GUIDE.md "No GPU here"): a GL10 + GL11 + GL11Ext that draws no pixels.
// It records every call, keeps the modelview/projection/texture matrix stacks and answers
// glGetFloatv/glGetIntegerv for them, hands out texture and buffer names, and for each draw call
// keeps the vertices it would have drawn (x, y pairs read through the current vertex pointer) and their
// texture coordinates (s, t pairs through the texture coordinate pointer).
// Its colour buffer (pixels) is sized by glViewport and filled by glClear with the clear colour;
// glReadPixels reads it, so a host can paint into it what the GPU would have drawn.
package standin;

import android.opengl.Matrix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class StandInGL implements InvocationHandler {

	/** One recorded call. For draw calls, vertices holds the x, y pairs drawn, texCoords their s, t and modelView the matrix then. */
	public static final class Call {
		public final String name;
		public final Object[] args;
		public float[] vertices;
		public float[] texCoords;
		public float[] modelView;
		public int texture;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		public int intArg(int i) {
			return ((Number) args[i]).intValue();
		}

		@Override
		public String toString() {
			return name + (vertices != null ? "[" + vertices.length / 2 + " vertices]" : "");
		}
	}

	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	public final GL10 gl;
	public int maxTextureSize = 2048;
	/** The colour buffer: RGBA bytes, rows from the bottom as GL keeps them, fbWidth wide. */
	public byte[] pixels = new byte[0];
	public int fbWidth;
	private final byte[] clearColor = new byte[4];

	private final ArrayDeque<float[]> modelView = new ArrayDeque<>();
	private final ArrayDeque<float[]> projection = new ArrayDeque<>();
	private final ArrayDeque<float[]> textureMatrix = new ArrayDeque<>();
	private int matrixMode = GL10.GL_MODELVIEW;
	private int nextName = 1;
	private int boundTexture;
	private final int[] viewport = new int[4];
	/** The vertex (0) and texture coordinate (1) pointers, and their size, type and stride. */
	private final Buffer[] pointer = new Buffer[2];
	private final int[][] layout = new int[2][3];

	public StandInGL() {
		modelView.push(identity());
		projection.push(identity());
		textureMatrix.push(identity());
		gl = (GL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, this);
	}

	/** The calls with this name, in order. */
	public List<Call> calls(String name) {
		List<Call> out = new ArrayList<>();
		synchronized (calls) {
			for (Call c : calls) if (c.name.equals(name)) out.add(c);
		}
		return out;
	}

	public int getMatrixMode() {
		return matrixMode;
	}

	private static float[] identity() {
		float[] m = new float[16];
		Matrix.setIdentityM(m, 0);
		return m;
	}

	private ArrayDeque<float[]> stack(int mode) {
		if (mode == GL10.GL_PROJECTION) return projection;
		if (mode == GL10.GL_TEXTURE) return textureMatrix;
		return modelView;
	}

	private void multiply(float[] m) {
		float[] cur = stack(matrixMode).pop();
		float[] r = new float[16];
		Matrix.multiplyMM(r, 0, cur, 0, m, 0);
		stack(matrixMode).push(r);
	}

	private static float f(Object o, boolean fixed) {
		return fixed ? ((Number) o).intValue() / 65536.0f : ((Number) o).floatValue();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			if (name.equals("equals")) return proxy == args[0];
			if (name.equals("hashCode")) return System.identityHashCode(proxy);
			return "StandInGL";
		}
		Object[] a = args == null ? new Object[0] : args.clone();
		for (int i = 0; i < a.length; i++) {
			if (a[i] instanceof int[]) a[i] = ((int[]) a[i]).clone();
			else if (a[i] instanceof float[]) a[i] = ((float[]) a[i]).clone();
		}
		Call call = new Call(name, a);
		calls.add(call);
		boolean fixed = name.endsWith("x");
		synchronized (this) {
			switch (name) {
			case "glMatrixMode":
				matrixMode = (Integer) args[0];
				break;
			case "glLoadIdentity":
				stack(matrixMode).pop();
				stack(matrixMode).push(identity());
				break;
			case "glPushMatrix":
				stack(matrixMode).push(stack(matrixMode).peek().clone());
				break;
			case "glPopMatrix":
				if (stack(matrixMode).size() > 1) stack(matrixMode).pop();
				break;
			case "glTranslatef":
			case "glTranslatex": {
				float[] m = identity();
				Matrix.translateM(m, 0, f(args[0], fixed), f(args[1], fixed), f(args[2], fixed));
				multiply(m);
				break;
			}
			case "glScalef":
			case "glScalex": {
				float[] m = identity();
				Matrix.scaleM(m, 0, f(args[0], fixed), f(args[1], fixed), f(args[2], fixed));
				multiply(m);
				break;
			}
			case "glRotatef":
			case "glRotatex": {
				float[] m = new float[16];
				Matrix.setRotateM(m, 0, f(args[0], fixed), f(args[1], fixed), f(args[2], fixed), f(args[3], fixed));
				multiply(m);
				break;
			}
			case "glFrustumf":
			case "glFrustumx":
			case "glOrthof":
			case "glOrthox": {
				float[] m = new float[16];
				float l = f(args[0], fixed), r = f(args[1], fixed), b = f(args[2], fixed), t = f(args[3], fixed),
						n = f(args[4], fixed), fa = f(args[5], fixed);
				if (name.startsWith("glFrustum")) Matrix.frustumM(m, 0, l, r, b, t, n, fa);
				else Matrix.orthoM(m, 0, l, r, b, t, n, fa);
				multiply(m);
				break;
			}
			case "glLoadMatrixf":
			case "glMultMatrixf": {
				float[] m = new float[16];
				if (args[0] instanceof float[]) System.arraycopy((float[]) args[0], (Integer) args[1], m, 0, 16);
				else ((FloatBuffer) args[0]).duplicate().get(m);
				if (name.equals("glLoadMatrixf")) {
					stack(matrixMode).pop();
					stack(matrixMode).push(m);
				} else multiply(m);
				break;
			}
			case "glGetFloatv": {
				int pname = (Integer) args[0];
				float[] m = pname == GL11.GL_PROJECTION_MATRIX ? projection.peek()
						: pname == GL11.GL_TEXTURE_MATRIX ? textureMatrix.peek()
						: pname == GL11.GL_MODELVIEW_MATRIX ? modelView.peek() : null;
				// For any other pname glGetFloatv leaves the output untouched, where GL writes the
				// queried value.
				if (m == null) break;
				if (args[1] instanceof float[]) System.arraycopy(m, 0, (float[]) args[1], (Integer) args[2], 16);
				else ((FloatBuffer) args[1]).duplicate().put(m);
				break;
			}
			case "glGetIntegerv": {
				int pname = (Integer) args[0];
				// Any pname other than these three reads back 0 here, where GL reports the actual
				// value.
				int[] v = pname == GL10.GL_MAX_TEXTURE_SIZE ? new int[] { maxTextureSize }
						: pname == GL11.GL_VIEWPORT ? viewport.clone()
						: pname == GL11.GL_MATRIX_MODE ? new int[] { matrixMode } : new int[] { 0 };
				if (args[1] instanceof int[]) System.arraycopy(v, 0, (int[]) args[1], (Integer) args[2], v.length);
				else ((IntBuffer) args[1]).duplicate().put(v);
				break;
			}
			// Unlike GL, where the viewport only maps coordinates and never resizes the surface,
			// here it also sizes the colour buffer, reallocating it zero-filled whenever width *
			// height * 4 changes.
			case "glViewport":
				for (int i = 0; i < 4; i++) viewport[i] = (Integer) args[i];
				if (pixels.length != viewport[2] * viewport[3] * 4) {
					fbWidth = viewport[2];
					pixels = new byte[viewport[2] * viewport[3] * 4];
				}
				break;
			case "glClearColor":
				for (int i = 0; i < 4; i++) clearColor[i] = (byte) Math.round(255 * Math.max(0f, Math.min(1f, (Float) args[i])));
				break;
			case "glClear":
				// Only the colour bit has an effect; no depth or stencil buffer is kept.
				if (((Integer) args[0] & GL10.GL_COLOR_BUFFER_BIT) != 0)
					for (int i = 0; i < pixels.length; i++) pixels[i] = clearColor[i % 4];
				break;
			// The format and type arguments are ignored and the stored RGBA bytes are copied as
			// they are, whereas GL converts the pixels to the format and type requested.
			case "glReadPixels": {
				ByteBuffer out = ((ByteBuffer) args[6]).duplicate();
				int x = (Integer) args[0], y = (Integer) args[1], w = (Integer) args[2], h = (Integer) args[3];
				for (int row = y; row < y + h; row++)
					out.put(pixels, (row * fbWidth + x) * 4, w * 4);
				break;
			}
			case "glGenTextures":
			case "glGenBuffers": {
				int n = (Integer) args[0];
				if (args[1] instanceof int[]) {
					for (int i = 0; i < n; i++) ((int[]) args[1])[(Integer) args[2] + i] = nextName++;
				} else {
					IntBuffer b = ((IntBuffer) args[1]).duplicate();
					for (int i = 0; i < n; i++) b.put(nextName++);
				}
				break;
			}
			case "glBindTexture":
				boundTexture = (Integer) args[1];
				break;
			case "glVertexPointer":
			case "glTexCoordPointer": {
				int p = name.equals("glVertexPointer") ? 0 : 1;
				for (int i = 0; i < 3; i++) layout[p][i] = (Integer) args[i];
				pointer[p] = args[3] instanceof Buffer ? (Buffer) args[3] : null;
				break;
			}
			case "glDrawArrays":
				call.vertices = vertices(0, (Integer) args[1], (Integer) args[2], null, 0);
				call.texCoords = vertices(1, (Integer) args[1], (Integer) args[2], null, 0);
				call.modelView = modelView.peek().clone();
				call.texture = boundTexture;
				break;
			case "glDrawElements":
				call.vertices = vertices(0, 0, (Integer) args[1],
						args[3] instanceof Buffer ? (Buffer) args[3] : null, (Integer) args[2]);
				call.texCoords = vertices(1, 0, (Integer) args[1],
						args[3] instanceof Buffer ? (Buffer) args[3] : null, (Integer) args[2]);
				call.modelView = modelView.peek().clone();
				call.texture = boundTexture;
				break;
			case "glDrawTexiOES":
				call.texture = boundTexture;
				break;
			// Calls not listed, glLoadMatrixx and glMultMatrixx among them, change no state here,
			// though in GL these fixed-point forms load or multiply the current matrix as the
			// float ones do.
			default:
				break;
			}
		}
		Class<?> rt = method.getReturnType();
		// glGetString gives "StandInGL" for every name, where GL returns the vendor, renderer,
		// version or extension string asked for; boolean queries such as glIsEnabled always give
		// false and int results 0 here, not the real state.
		if (name.equals("glGetString")) return "StandInGL";
		if (rt == boolean.class) return false;
		if (rt == int.class) return 0;
		return null;
	}

	/** x, y (p = 0) or s, t (p = 1) of each vertex drawn: first..first+count, or through the index buffer. */
	private float[] vertices(int p, int first, int count, Buffer indices, int indexType) {
		if (pointer[p] == null || count <= 0) return new float[0];
		float[] out = new float[count * 2];
		for (int i = 0; i < count; i++) {
			int idx = first + i;
			if (indices instanceof ShortBuffer) idx = ((ShortBuffer) indices).get(indices.position() + i) & 0xffff;
			else if (indices instanceof ByteBuffer && indexType == GL10.GL_UNSIGNED_SHORT)
				idx = ((ByteBuffer) indices).getShort(indices.position() + 2 * i) & 0xffff;
			else if (indices instanceof ByteBuffer) idx = ((ByteBuffer) indices).get(indices.position() + i) & 0xff;
			for (int k = 0; k < 2; k++) out[2 * i + k] = component(p, idx, k);
		}
		return out;
	}

	private float component(int p, int vertex, int k) {
		Buffer b = pointer[p];
		int size = layout[p][0], type = layout[p][1], stride = layout[p][2];
		int elementBytes = type == GL10.GL_SHORT ? 2 : type == GL10.GL_BYTE ? 1 : 4;
		int strideElements = stride == 0 ? size : stride / elementBytes;
		int at = b.position() + vertex * strideElements + k;
		if (at >= b.limit() && !(b instanceof ByteBuffer)) return Float.NaN;
		if (b instanceof ShortBuffer) return ((ShortBuffer) b).get(at);
		if (b instanceof FloatBuffer) return ((FloatBuffer) b).get(at);
		if (b instanceof IntBuffer) return ((IntBuffer) b).get(at) / 65536.0f;
		ByteBuffer bb = (ByteBuffer) b;
		int byteAt = b.position() + vertex * (stride == 0 ? size * elementBytes : stride) + k * elementBytes;
		if (byteAt + elementBytes > bb.limit()) return Float.NaN;
		if (type == GL10.GL_SHORT) return bb.getShort(byteAt);
		if (type == GL10.GL_FLOAT) return bb.getFloat(byteAt);
		return bb.get(byteAt);
	}
}
