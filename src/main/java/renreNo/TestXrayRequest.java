/*
 * Wraps a native-side request object, known by an integer reference number, holding a data
 * directory and a config path. Both fields live on the native side and are read and written only
 * through the native accessors. Equality, hashing and text form read the current values through
 * the getters each time.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class TestXrayRequest implements Seq.Proxy {
    static {
        RenreNo.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        // Records one more use of this number with Seq before handing the number out.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public TestXrayRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public TestXrayRequest() {
        // Asks the native side for a fresh object and adopts the number it returns.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getDatDir();

    public final native void setDatDir(String datDir);

    public final native String getConfigPath();

    public final native void setConfigPath(String configPath);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TestXrayRequest)) {
            return false;
        }
        TestXrayRequest that = (TestXrayRequest) o;
        boolean eq;
        //Field DatDir:String
        eq = (this.getDatDir() == null) ? (that.getDatDir() == null) : this.getDatDir().equals(that.getDatDir());
        if (!eq) {
            return false;
        }
        //Field ConfigPath:String
        eq = (this.getConfigPath() == null) ? (that.getConfigPath() == null) : this.getConfigPath().equals(that.getConfigPath());
        if (!eq) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so a setter call can change the hash.
        return Arrays.hashCode(new Object[] {this.getDatDir(),this.getConfigPath()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TestXrayRequest").append("{");
        // Every field ends with a comma, so DatDir "a" and ConfigPath "b" give
        // TestXrayRequest{DatDir:a,ConfigPath:b,}.
        b.append("DatDir:").append(getDatDir()).append(",");
        b.append("ConfigPath:").append(getConfigPath()).append(",");
        return b.append("}").toString();
    }
}
