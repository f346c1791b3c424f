package unnamed;

final class PageNode {
}
