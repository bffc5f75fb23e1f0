/*
 * Keeps a remote file as fixed-size blocks fetched with HTTP range requests, so callers can read
 * any position while a background fill downloads the rest in order. Blocks land in a sparse
 * ".blocks" file, and a Properties ".ranges" index holds the total size, the server's file
 * validator and a Base64 bitset of stored blocks. Once every block is stored, the data file is
 * renamed to the final path and the index is deleted. A fair lock serialises fetching, reading and
 * fill's choice of the next block, and the urgent counter makes fill wait while a reader needs a
 * block. The constructor accepts an existing complete file, migrates an old ".part" download, or
 * loads the index.
 */
package dev.pocket.emby;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Base64;
import java.util.BitSet;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RangeCache {
    /**
     * Block numbers in the saved bitset are offsets divided by this size, so changing it makes
     * existing indexes wrong; only the last block may be shorter.
     */
    public static final int BLOCK = 256 * 1024;
    private final File complete;
    private final File data;
    private final File index;
    private final Source source;
    private final long cap;
    /**
     * A value of zero or less means the size is not known in advance and is learned from the first
     * range response.
     */
    private final long expected;
    /**
     * Free bytes that must stay on the volume after a block is written.
     */
    private final long reserve;
    private final Observer observer;
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Counts reads and prepare calls in progress; fill yields to them while it is above zero.
     */
    private final AtomicInteger urgent = new AtomicInteger();
    /**
     * Bit i is set only after block i has been synced into the data file.
     */
    private BitSet blocks = new BitSet();
    private volatile long bytes;
    /**
     * Stays -1 until the index or the first Content-Range header supplies the size.
     */
    private volatile long total = -1;
    /**
     * Taken from the first accepted response and compared with every later response.
     */
    private String validator = "";

    public interface Stop { boolean stopped(); }
    public interface Observer { void progress(long done, long total) throws IOException; }
    public interface Source { HttpURLConnection open(long start, long end) throws IOException; }

    public static final class Unsupported extends IOException {
        public Unsupported(String message) { super(message); }
    }

    public RangeCache(
        File complete,
        long expected,
        long cap,
        long reserve,
        Source source,
        Observer observer
    ) throws IOException {
        this.complete = complete;
        this.data = new File(complete + ".blocks");
        this.index = new File(complete + ".ranges");
        this.source = source;
        this.cap = cap;
        this.expected = expected;
        this.reserve = reserve;
        this.observer = observer;
        if (cap <= 0 || expected > cap) {
            throw new IOException("片源超过缓存上限");
        }
        // An existing final file skips the index entirely; setting bytes to total makes complete()
        // true.
        if (this.complete.isFile()) {
            total = this.complete.length();
            if (total <= 0 || total > cap || (expected > 0 && total != expected)) {
                throw new IOException("已保存文件长度不匹配");
            }
            bytes = total;
            return;
        }
        if (!index.exists()) {
            importLegacy();
        }
        load();
    }

    /**
     * Only whole blocks of the old partial file are marked, so a 600,000-byte part gives 600000 /
     * 262144 = 2 blocks and its remaining bytes are fetched again, unless the part already equals
     * the full size.
     */
    private void importLegacy() throws IOException {
        File part = new File(complete + ".part");
        File oldIndex = new File(part + ".resume");
        if (expected <= 0
            || !part.exists()
            || !oldIndex.exists()
            || part.length() > expected
        ) {
            return;
        }
        Properties old = new Properties();
        try (InputStream input = new FileInputStream(oldIndex)) {
            old.load(input);
        }
        String oldValidator = old.getProperty("validator", "");
        // An existing data file is never overwritten by the migration.
        if (oldValidator.isEmpty() || data.exists()) {
            return;
        }
        long size = part.length();
        total = expected;
        validator = oldValidator;
        if (!part.renameTo(data)) {
            throw new IOException("旧缓存迁移失败，原任务仍保留");
        }
        blocks.set(0, (int) (size / BLOCK));
        if (size == total) blocks.set(0, count());
        recount();
        try {
            save();
        } catch (IOException error) {
            // Put the old partial file back so the legacy task stays usable.
            data.renameTo(part);
            throw error;
        }
        // The old resume index is removed only after the new index has been saved.
        oldIndex.delete();
    }

    private void load() throws IOException {
        if (!index.exists()) return;
        try (InputStream input = new FileInputStream(index)) {
            Properties values = new Properties();
            values.load(input);
            total = Long.parseLong(values.getProperty("total"));
            validator = values.getProperty("validator", "");
            if (
                total <= 0
                || total > cap
                || (expected > 0 && total != expected)
                || validator.isEmpty()
            ) {
                throw new IOException("缓存索引与片源不匹配");
            }
            blocks = BitSet.valueOf(Base64.getDecoder()
                .decode(values.getProperty("blocks", "")));
            // length() is the highest set bit plus one, so any bit past the last block is
            // rejected.
            if (blocks.length() > count()) {
                throw new IOException("缓存索引越界");
            }
            // A bit is dropped when the data file is missing or too short to hold that block's
            // last byte, and that block is then fetched again.
            for (int i = blocks.nextSetBit(0); i >= 0; i = blocks.nextSetBit(i + 1)) {
                if (!data.exists() || data.length() < end(i) + 1) blocks.clear(i);
            }
            recount();
        } catch (IllegalArgumentException error) {
            throw new IOException("缓存索引损坏，请删除后重试", error);
        }
    }

    private int count() {
        // Rounds up; for a total of 600,000 this gives (600000 + 262143) / 262144 = 3 blocks.
        // While total is -1 it gives 0.
        return (int) ((total + BLOCK - 1) / BLOCK);
    }

    private long end(int block) {
        // Clamps the last block; block 2 of a 600,000-byte file ends at 599,999 instead of
        // 786,431.
        return Math.min(total - 1, ((long) block + 1) * BLOCK - 1);
    }

    private void recount() {
        // Sums the real block lengths; blocks 0 and 2 of 600,000 give 262,144 + 75,712 = 337,856.
        bytes = 0;
        for (int i = blocks.nextSetBit(0); i >= 0; i = blocks.nextSetBit(i + 1)) {
            bytes += end(i) - (long) i * BLOCK + 1;
        }
    }

    /**
     * The index is written to a temp file, synced and renamed, so a crash leaves either the old
     * index or the new one.
     */
    private void save() throws IOException {
        Properties values = new Properties();
        values.setProperty("total", Long.toString(total));
        values.setProperty("validator", validator);
        values.setProperty("blocks", Base64.getEncoder().encodeToString(blocks.toByteArray()));
        File temp = new File(index + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            values.store(output, "Pocket range cache v1");
            output.getFD().sync();
        }
        if (!temp.renameTo(index)) throw new IOException("无法保存缓存索引");
    }

    public long cached() {
        return bytes;
    }

    public long total() {
        return total;
    }

    public boolean complete() {
        // Checking the final file matters because bytes equals total just before finish has
        // renamed the data file.
        return complete.isFile() && bytes == total && total > 0;
    }

    /**
     * When the size is unknown, block 0 is fetched with an open-ended 256 KiB request to learn the
     * size from Content-Range.
     */
    public void prepare() throws IOException {
        if (total <= 0) {
            urgent.incrementAndGet();
            try {
                fetch(0, () -> false);
            } finally {
                urgent.decrementAndGet();
            }
        }
    }

    /**
     * Returns at most up to the end of the current block, so callers loop; position 262,000 with
     * 1,000 wanted returns 262144 - 262000 = 144 bytes.
     */
    public int read(long position, byte[] output, int wanted) throws IOException {
        if (position < 0) throw new IOException("无效读取位置");
        prepare();
        if (position >= total) return -1;
        int block = (int) (position / BLOCK);
        int count = (int) Math.min(
            Math.min(wanted, output.length),
            Math.min(total - position, BLOCK - position % BLOCK)
        );
        urgent.incrementAndGet();
        try {
            // Returns at once if the block is already stored; the file is then read under the
            // lock, so it cannot be renamed mid-read.
            fetch(block, () -> false);
            lock.lock();
            try {
                try (RandomAccessFile input = new RandomAccessFile(
                    complete.isFile() ? complete : data,
                    "r"
                )) {
                    input.seek(position);
                    input.readFully(output, 0, count);
                }
            } finally {
                lock.unlock();
            }
            return count;
        } finally {
            urgent.decrementAndGet();
        }
    }

    /**
     * Each pass fetches the lowest missing block, after waiting in 20 ms steps while readers are
     * active; a stop request surfaces as Paused.
     */
    public void fill(Stop stop) throws IOException {
        while (!complete()) {
            if (stop.stopped()) throw new Transfer.Paused();
            while (urgent.get() > 0) {
                if (stop.stopped()) throw new Transfer.Paused();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    throw new Transfer.Paused();
                }
            }
            int next;
            lock.lock();
            try {
                next = blocks.nextClearBit(0);
                // The total check matters because count() is 0 while the size is unknown, which
                // would otherwise finish an empty cache.
                if (total > 0 && next >= count()) {
                    finish();
                    return;
                }
            } finally {
                lock.unlock();
            }
            // Called outside the lock; fetch locks again and re-checks the bit, since a reader may
            // have stored this block in the meantime.
            fetch(next, stop);
        }
    }

    /**
     * May run twice, from fetch and then from fill; the second call finds the final file present
     * and only clears the index and reports progress.
     */
    private void finish() throws IOException {
        if (!complete.exists()) {
            try (RandomAccessFile output = new RandomAccessFile(data, "rw")) {
                output.setLength(total);
                output.getFD().sync();
            }
        }
        if (!complete.exists() && !data.renameTo(complete)) {
            throw new IOException("完整缓存提交失败");
        }
        index.delete();
        new File(index + ".tmp").delete();
        observer.progress(total, total);
    }

    private void fetch(int block, Stop stop) throws IOException {
        lock.lock();
        try {
            // Re-checked under the lock because another thread may have completed the block or the
            // whole file.
            if (complete.isFile() || blocks.get(block)) return;
            if (stop.stopped()) throw new Transfer.Paused();
            long start = (long) block * BLOCK;
            long end = total > 0
                ? end(block)
                : start + BLOCK - 1;
            HttpURLConnection connection = source.open(start, end);
            try {
                int code = connection.getResponseCode();
                // A full 200 response before any byte is cached means the server ignores Range, so
                // callers can fall back to a full download; once blocks exist it is a failure.
                if (code == 200 && bytes == 0) {
                    throw new Unsupported("线路不支持分段读取，将改为完整下载后播放");
                }
                if (code != 206) {
                    throw new Transfer.Failure(
                        code,
                        "分段读取 HTTP " + code + "，可重试播放／继续缓存"
                    );
                }
                String type = connection.getContentType();
                String encoding = connection.getHeaderField("Content-Encoding");
                if (type != null
                    && (type.contains("text/html") || type.contains("application/json"))
                ) {
                    throw new IOException("线路返回错误页面");
                }
                if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                    throw new IOException("分段响应不能压缩");
                }
                // A missing header becomes the text "null" and fails the match.
                Matcher header = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
                    .matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                if (!header.matches()) throw new IOException("无效分段响应");
                long first = Long.parseLong(header.group(1));
                long last = Long.parseLong(header.group(2));
                long size = Long.parseLong(header.group(3));
                if (size <= 0 || size > cap || (expected > 0 && size != expected)) {
                    throw new IOException("实际文件大小与片源或上限不符");
                }
                // The end is clamped to the file, so an open request for 0-262143 on a
                // 100,000-byte file must return 0-99999.
                if (
                    first != start
                    || last != Math.min(end, size - 1)
                    || last < first
                    || (
                        connection.getContentLengthLong() >= 0
                        && connection.getContentLengthLong() != last - first + 1
                    )
                ) {
                    throw new IOException("服务器返回了错误的字节区间");
                }
                // An empty validator is only a fallback case before any byte is cached; later it
                // means the server lost it.
                String actual = Transfer.validator(connection);
                if (actual.isEmpty() && bytes > 0) {
                    throw new IOException("线路文件版本标识丢失，请重试");
                }
                if (actual.isEmpty()) {
                    throw new Unsupported("线路缺少文件版本标识，将改为完整下载后播放");
                }
                // Size and validator must match what earlier blocks were stored under, or the
                // cached blocks could come from different file versions.
                if (total > 0 && (total != size || !validator.equals(actual))) {
                    throw new IOException("服务器片源已变化，请删除旧缓存后重新选择");
                }
                if (data.getParentFile().getUsableSpace() < reserve + last - first + 1) {
                    throw new IOException("空间不足，已保留安全余量");
                }
                // The whole block is buffered in memory, so a cut-off response never writes
                // partial data into the data file.
                byte[] buffer = new byte[(int) (last - first + 1)];
                int filled = 0;
                try (InputStream input = connection.getInputStream()) {
                    while (filled < buffer.length) {
                        // Check for cancellation between reads, not only between blocks.
                        if (stop.stopped()) throw new Transfer.Paused();
                        int read = input.read(buffer, filled, buffer.length - filled);
                        if (read < 0) {
                            throw new EOFException("分段连接中断，请重试；已验证片段会保留");
                        }
                        filled += read;
                    }
                    // The response must end exactly at the requested range.
                    if (input.read() != -1) throw new IOException("分段响应超长");
                }

                // Last cancellation check before the block is written and recorded.
                if (stop.stopped()) throw new Transfer.Paused();
                // Total and validator are taken only after the block has passed every check.
                total = size;
                validator = actual;
                try (RandomAccessFile output = new RandomAccessFile(data, "rw")) {
                    output.seek(start);
                    output.write(buffer);
                    output.getFD().sync();
                }
                // The bit is set after the data sync, and the index is saved after that, so the
                // index never claims unsynced bytes.
                blocks.set(block);
                recount();
                save();
                if (blocks.cardinality() == count()) finish();
                else observer.progress(bytes, total);
            } finally {
                connection.disconnect();
            }
        } finally {
            lock.unlock();
        }
    }
}
