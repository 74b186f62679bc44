/*
 * Checks the mixin's compound write through Example.write, using maps whose entry set throws
 * ConcurrentModificationException a set number of times, and compares the exact bytes written.
 */
package com.fs2.weather2patch.mixin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutput;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.Tag;

import org.junit.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tests {@link CompoundTagMixin} through {@link Example#write}. */
public class CompoundTagMixinTest
{
    /** A map holding {@code a=b} whose entry set throws for its first {@code failures} copies. */
    private static Map<String, Tag> busyMap(int failures)
    {
        Map<String, Tag> map = new LinkedHashMap<>()
        {
            // Decremented on every entrySet call, so only the first failures calls throw.
            private int left = failures;

            @Override
            public Set<Map.Entry<String, Tag>> entrySet()
            {
                if (left-- > 0)
                {
                    throw new ConcurrentModificationException();
                }
                return super.entrySet();
            }
        };
        map.put("a", new Example.StringTag("b"));
        return map;
    }

    @Test
    public void writesEntriesThenEndByteAndCancels() throws Exception
    {
        Map<String, Tag> map = busyMap(0);
        map.put("end", new Tag()
        {
            @Override
            public void m_6434_(DataOutput output)
            {
            }

            @Override
            public byte m_7060_()
            {
                return 0;
            }
        });
        CallbackInfo ci = new CallbackInfo("m_6434_", true);
        // Type 8, key as two-byte length plus 'a', value likewise, then one 0 for the type-0
        // entry, whose key and payload are not written, then the closing 0.
        assertArrayEquals(new byte[] {8, 0, 1, 'a', 0, 1, 'b', 0, 0}, Example.write(map, ci));
        assertTrue(ci.isCancelled());
    }

    @Test
    public void retriesCopyUntilHundredFailuresThenWritesEmptyTag() throws Exception
    {
        // With 99 failures the hundredth copy succeeds; with 100, the write gives up and emits
        // only the closing end byte.
        assertArrayEquals(new byte[] {8, 0, 1, 'a', 0, 1, 'b', 0}, Example.write(busyMap(99), new CallbackInfo("m_6434_", true)));
        assertArrayEquals(new byte[] {0}, Example.write(busyMap(100), new CallbackInfo("m_6434_", true)));
    }
}
