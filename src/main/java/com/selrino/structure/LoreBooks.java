/*
 * Defines the fixed set of lore books and turns one into a written-book ItemStack. Each Book holds
 * an id, a title, an author and page translation keys produced by keys. get finds a book by id,
 * and stack builds the item, leaving page text to be translated on the reading side.
 */
package com.selrino.structure;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Lore books. Pages are lang keys so translations apply.
 */
public final class LoreBooks {

    public record Book(String id, String title, String author, List<String> pageKeys) {}

    /**
     * Page counts here must match the lang file: three pages for each book except lore_feud, which
     * has four.
     */
    public static final List<Book> BOOKS = List.of(
            new Book("lore_crows", "Rust Crow Ledger", "Rust Crow raider", keys("lore_crows", 3)),
            new Book("lore_company", "Iron Guard Orders", "Iron Guard scribe", keys("lore_company", 3)),
            new Book("lore_legion", "Legion Dispatch", "Infernal Legion officer", keys("lore_legion", 3)),
            new Book("lore_feud", "A Dented Notebook", "unknown", keys("lore_feud", 4)),
            new Book("lore_legend", "The Sigma File", "unknown", keys("lore_legend", 3)));

    /**
     * Pages are numbered from 1 to pages inclusive. For example, keys("lore_feud", 4) gives
     * lore.selrino.lore_feud.1 through .4, and every one needs a lang entry.
     */
    private static List<String> keys(String book, int pages) {
        return IntStream.rangeClosed(1, pages)
                .mapToObj(page -> "lore.selrino." + book + "." + page)
                .toList();
    }

    /**
     * Linear search over BOOKS; an unknown id returns null.
     */
    public static Book get(String id) {
        for (Book book : BOOKS) {
            if (book.id().equals(id)) {
                return book;
            }
        }
        return null;
    }

    /** A written book with the book's title, author and translatable pages. */
    public static ItemStack stack(Book book) {
        // Each key becomes a translatable component, so the book carries keys, not text.
        List<Filterable<Component>> pages = book.pageKeys().stream()
                .map(key -> Filterable.<Component>passThrough(Component.translatable(key)))
                .toList();
        // Title and pages are wrapped with passThrough, so raw and filtered text are the same; the
        // arguments after the author are generation 0 and a resolved flag of false.
        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough(book.title()), book.author(), 0, pages, false);
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        return stack;
    }

    private LoreBooks() {}
}
