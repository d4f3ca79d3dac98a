/*
 * Converts UUIDs to and from compact text: 16 big-endian bytes, Base64 without padding or
 * wrapping, so 22 characters. generateId uses random UUIDs unless the static sequential flag is
 * set; then both halves count up from shared counters, so the first call yields UUID(1, 1).
 */
package app.cloud;

import android.util.Base64;

import java.util.UUID;

public class UuidCodec {
	
	static private boolean sequential = false;
	
	static private long leastBits = 0;
	static private long mostBits = 0;
	
	static public String generateId(){
		UUID id = null;
		
		if(sequential){
			mostBits++;
			leastBits++;
			id = new UUID(mostBits, leastBits);
		}else{
			id = UUID.randomUUID();
		}
		
		return encode(id);
	}

	static public String encode(UUID uuid){
		return Base64.encodeToString(toBytes(uuid), Base64.NO_PADDING | Base64.NO_WRAP);
	}
	
	static public UUID decode(String uuid){
		return fromBytes(Base64.decode(uuid, Base64.NO_PADDING | Base64.NO_WRAP));
	}
	
	/*
	* Converts UUID to bytes array
	* */
    static byte[] toBytes(UUID uuid){
        byte[] out = new byte[16];
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        for (int i=0; i<8; i++)
            out[i] = (byte) ((msb >>> 8 * (7 - i)) & 0xFF);
        for (int i=8; i<16; i++)
            out[i] = (byte) ((lsb >>> 8 * (7 - i)) & 0xFF);

        return out;
    }
    /*
     * Converts bytes array to UUID
     * */
    static UUID fromBytes(byte[] data){
        long msb = 0;
        long lsb = 0;
        for (int i=0; i<8; i++)
            msb = (msb << 8) | (data[i] & 0xff);
        for (int i=8; i<16; i++)
            lsb = (lsb << 8) | (data[i] & 0xff);

        return new UUID(msb, lsb);
    }
}
