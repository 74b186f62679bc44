package com.fs2.weather2patch.mixin;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Patches {@code CompoundTag.write(DataOutput)} to handle concurrent modification
 * of the backing map ({@code f_128329_}).
 *
 * <p>By injecting at {@code HEAD} of {@code write()} and cancelling the original method,
 * we:
 * <ol>
 *   <li>Snapshot the entry set into an {@link ArrayList} inside a try-catch loop,
 *       retrying until success or {@value #MAX_RETRIES} attempts exhausted.</li>
 *   <li>Write the snapshot entries to the {@link DataOutput}.</li>
 *   <li>Write the end byte ({@code 0x00}).</li>
 *   <li>Fall back to writing an empty NBT tag (just the end byte) if MAX_RETRIES is exceeded.</li>
 * </ol></p>
 */
@Mixin(CompoundTag.class)
public abstract class CompoundTagMixin
{
    private static final Logger LOGGER = LogManager.getLogger("weather2patch");

    private static final int MAX_RETRIES = 100;

    private static final AtomicBoolean patchLogged = new AtomicBoolean(false);

    @Shadow
    private Map<String, Tag> f_128329_;

    /**
     * Replaces {@code write(DataOutput)} with a CME-safe version.
     */
    @Inject(method = "m_6434_", at = @At("HEAD"), cancellable = true)
    private void safeWrite(DataOutput output, CallbackInfo ci) throws IOException
    {
        // compareAndSet lets exactly one thread log the activation message, even when many writes
        // start at once.
        if (patchLogged.compareAndSet(false, true))
        {
            LOGGER.info("[weather2patch] CompoundTag thread-safety patch is active.");
        }

        // --- Snapshot the entry set to avoid CME during iteration ---
        List<Map.Entry<String, Tag>> snapshot = null;
        // Counts only failed copies; a copy that succeeds on the first try never touches it.
        int attempts = 0;

        while (snapshot == null)
        {
            try
            {
                // Copying the entry set is still subject to CME — if it fires here, we retry.
                snapshot = new ArrayList<>(this.f_128329_.entrySet());
            }
            catch (ConcurrentModificationException e)
            {
                attempts++;

                // After MAX_RETRIES failed copies the tag is given up on instead of spinning while another
                // thread keeps mutating the map.
                if (attempts >= MAX_RETRIES)
                {
                    // --- Graceful fallback: write an empty NBT tag ---
                    // A lone end byte (0x00) leaves the receiver with a CompoundTag with no entries.
                    LOGGER.warn("[weather2patch] CompoundTag.write() hit MAX_RETRIES ({}) -- writing empty tag to prevent disconnect.", MAX_RETRIES);
                    // Writing only the end byte keeps the stream well-formed, so the reader sees
                    // an empty compound rather than a truncated one.
                    output.writeByte(0);
                    ci.cancel();
                    return;
                }
            }
        }

        // --- Write snapshot entries to DataOutput ---
        for (Map.Entry<String, Tag> entry : snapshot)
        {
            Tag tag = entry.getValue();
            // Each entry is framed as type id byte, then (for non-end types) the key as modified
            // UTF-8, then the payload, matching the layout the reader expects.
            output.writeByte(tag.m_7060_());

            // A nested tag reporting type 0 would read as the end marker, so no key or payload may
            // follow its byte.
            if (tag.m_7060_() != 0)
            {
                // Non-end type: write the key name followed by the tag payload
                output.writeUTF(entry.getKey());
                // Nested tags write through their own write method, so a nested CompoundTag
                // re-enters this injection and takes its own snapshot.
                tag.m_6434_(output);
            }
        }

        // --- Write the end byte (0x00) ---
        output.writeByte(0);

        // Cancel the original method body — we've replaced it entirely
        ci.cancel();
    }
}
