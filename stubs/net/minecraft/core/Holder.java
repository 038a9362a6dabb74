// Stand-in for Minecraft's Holder: a reference to a registry value (or a direct value).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean isBound();

    boolean is(ResourceLocation id);

    boolean is(ResourceKey<T> key);

    boolean is(java.util.function.Predicate<ResourceKey<T>> predicate);

    boolean is(TagKey<T> tag);

    java.util.stream.Stream<TagKey<T>> tags();

    java.util.Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() {
            return true;
        }

        @Override
        public boolean is(java.util.function.Predicate<ResourceKey<T>> predicate) {
            return false;
        }

        @Override
        public java.util.stream.Stream<TagKey<T>> tags() {
            return java.util.stream.Stream.of();
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }

        @Override
        public boolean is(ResourceLocation id) {
            return false;
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            return false;
        }

        @Override
        public java.util.Optional<ResourceKey<T>> unwrapKey() {
            return java.util.Optional.empty();
        }
    }

    class Reference<T> implements Holder<T> {
        private final HolderOwner<T> owner;
        private ResourceKey<T> key;
        private T value;
        private java.util.Set<TagKey<T>> tags = java.util.Set.of();

        protected Reference(HolderOwner<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createIntrusive(HolderOwner<T> owner, T value) {
            return new Reference<>(owner, null, value);
        }

        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) {
            return new Reference<>(owner, key, null);
        }

        public ResourceKey<T> key() {
            if (key == null) {
                throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            }
            return key;
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            }
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public boolean is(ResourceLocation id) {
            return key().location().equals(id);
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            // Also true for an equal key that is a different object. Minecraft's Reference tests
            // identity only, which is enough there because ResourceKey.create interns its keys.
            return key() == key || key().equals(key);
        }

        @Override
        public java.util.Optional<ResourceKey<T>> unwrapKey() {
            return java.util.Optional.of(key());
        }

        @Override
        public boolean is(java.util.function.Predicate<ResourceKey<T>> predicate) {
            return predicate.test(key());
        }

        @Override
        public boolean isBound() {
            return key != null && value != null;
        }

        @Override
        public java.util.stream.Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        void bindKey(ResourceKey<T> key) {
            if (this.key != null && key != this.key) {
                throw new IllegalStateException("Can't change holder key: existing=" + this.key + ", new=" + key);
            }
            this.key = key;
        }

        void bindValue(T value) {
            this.value = value;
        }

        void bindTags(java.util.Collection<TagKey<T>> tags) {
            this.tags = java.util.Set.copyOf(tags);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
