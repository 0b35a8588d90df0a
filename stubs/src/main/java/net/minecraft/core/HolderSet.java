// Stand-in for Minecraft's HolderSet: a list of holders, such as the contents of a tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    Holder<T> get(int index);

    Stream<Holder<T>> stream();

    boolean contains(Holder<T> holder);

    static <T> HolderSet<T> empty() {
        return direct(List.of());
    }

    /** A fixed list of holders, not bound to a tag. */
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> contents = List.copyOf(holders);
        return new HolderSet<>() {
            @Override
            public int size() {
                return contents.size();
            }

            @Override
            public Holder<T> get(int index) {
                return contents.get(index);
            }

            @Override
            public Stream<Holder<T>> stream() {
                return contents.stream();
            }

            @Override
            public boolean contains(Holder<T> holder) {
                return contents.contains(holder);
            }

            @Override
            public Iterator<Holder<T>> iterator() {
                return contents.iterator();
            }
        };
    }

    /** The holders bound to one tag. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        public void add(Holder<T> holder) {
            contents.add(holder);
        }

        @Override
        public int size() {
            return contents.size();
        }

        @Override
        public Holder<T> get(int index) {
            return contents.get(index);
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            // Checks membership in this list only, whereas Minecraft's named set asks whether the
            // holder itself is bound to the tag.
            return contents.contains(holder);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
