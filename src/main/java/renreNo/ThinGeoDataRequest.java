/*
 * Wraps a native-side request object, known by an integer reference number, holding a data
 * directory, a config path and a destination directory. All three fields live on the native side
 * and are reached only through the native accessors. Equality, hashing and text form read them
 * again through the getters on each call.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class ThinGeoDataRequest implements Seq.Proxy {
    static {
        // Runs once when the class loads, before any native method here is called.
        RenreNo.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public ThinGeoDataRequest(int refnum) {
        // Adopts a number that already exists on the native side instead of creating a new object.
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public ThinGeoDataRequest() {
        // Creates a fresh native object and registers this wrapper under its number.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getDatDir();

    public final native void setDatDir(String datDir);

    public final native String getConfigPath();

    public final native void setConfigPath(String configPath);

    public final native String getDstDir();

    public final native void setDstDir(String dstDir);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ThinGeoDataRequest)) {
            return false;
        }
        ThinGeoDataRequest that = (ThinGeoDataRequest) o;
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
        //Field DstDir:String
        eq = (this.getDstDir() == null) ? (that.getDstDir() == null) : this.getDstDir().equals(that.getDstDir());
        if (!eq) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields, in the same order, as equals, so equal objects hash alike
        // until a setter runs.
        return Arrays.hashCode(new Object[] {this.getDatDir(),this.getConfigPath(),this.getDstDir()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ThinGeoDataRequest").append("{");
        b.append("DatDir:").append(getDatDir()).append(",");
        b.append("ConfigPath:").append(getConfigPath()).append(",");
        // The trailing comma after DstDir stays in the output before the closing brace.
        b.append("DstDir:").append(getDstDir()).append(",");
        return b.append("}").toString();
    }
}
