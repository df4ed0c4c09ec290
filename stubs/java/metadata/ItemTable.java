// Stand-in for emoji2's flatbuffers MetadataItem (emoji2 is not in this build): one emoji's table.
package metadata;

public class ItemTable extends Table {
}
