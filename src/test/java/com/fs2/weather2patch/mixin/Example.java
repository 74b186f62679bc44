// Example: does the host's part outside the game, where nothing weaves the mixin.
package com.fs2.weather2patch.mixin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Writes a compound's entries through {@link CompoundTagMixin}. */
public final class Example
{
    /** The game's StringTag: type 8, its value as modified UTF-8. */
    static final class StringTag implements Tag
    {
        private final String value;

        StringTag(String value)
        {
            this.value = value;
        }

        @Override
        public void m_6434_(DataOutput output) throws IOException
        {
            output.writeUTF(value);
        }

        @Override
        public byte m_7060_()
        {
            return 8;
        }
    }

    /** Runs {@code safeWrite} on a tag holding {@code map} and returns the bytes written. */
    public static byte[] write(Map<String, Tag> map, CallbackInfo ci) throws Exception
    {
        // The empty body makes an anonymous subclass, which compiles whether or not the mixin
        // class is abstract.
        CompoundTagMixin tag = new CompoundTagMixin()
        {
        };
        // Nothing weaves the mixin here, so the map is put into f_128329_ by reflection before
        // safeWrite runs.
        Field field = CompoundTagMixin.class.getDeclaredField("f_128329_");
        field.setAccessible(true);
        field.set(tag, map);
        // The lookup needs these exact parameter types; renaming safeWrite or changing them throws
        // NoSuchMethodException.
        Method safeWrite = CompoundTagMixin.class.getDeclaredMethod("safeWrite", DataOutput.class, CallbackInfo.class);
        safeWrite.setAccessible(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        safeWrite.invoke(tag, new DataOutputStream(bytes), ci);
        return bytes.toByteArray();
    }

    /** Writes each {@code key=value} argument as a string tag and prints the bytes in hex. */
    public static void main(String[] args) throws Exception
    {
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String arg : args)
        {
            // The limit of 2 keeps later '=' in the value, so "k=a=b" gives key k and value "a=b";
            // an argument without '=' leaves no pair[1].
            String[] pair = arg.split("=", 2);
            map.put(pair[0], new StringTag(pair[1]));
        }
        // For "a=b" this prints 0800016100016200: type 08, name length 0001, 'a', value length
        // 0001, 'b', closing 00.
        System.out.println(HexFormat.of().formatHex(write(map, new CallbackInfo("m_6434_", true))));
    }
}
