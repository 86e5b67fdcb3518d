// Stand-in for the comm engine's Thrift interface (NSAdmin): only the types, fields and calls
// that comm-sdk uses. The Java is generated during the build and is not committed.
namespace java in.capillary.ifaces.nsadmin

enum MessageClass {
  SMS, EMAIL, ANDROID, IOS
}

struct Message {
  1: i64 inboxId,
  2: i64 messageId,
  3: string receiver,
  4: string messageClass,
  5: i64 sendingOrgId,
  6: i64 scheduledTimestamp,
  7: i64 campaignId,
  8: string priority,
  9: string message,
  10: string body,
  11: string sender,
  12: i64 clientId,
  13: list<string> tags,
  14: map<string, string> additionalHeaders,
  15: i64 sentTimestamp
}

struct DLRRequest {
  1: string response,
  2: string handler
}

struct DomainPropertiesGatewayMap {
  1: i64 orgId,
  2: MessageClass messageClass,
  3: string domain,
  4: string gateway
}

exception NSAdminException {
  1: string message,
  2: string reason
}

service NSAdminService {
  i64 sendMessage(1: Message message) throws (1: NSAdminException ex),
  map<i64, i64> sendMultipleMessages(1: list<Message> messages) throws (1: NSAdminException ex),
  list<DomainPropertiesGatewayMap> getDomainPropertiesGatewayMapByOrg(1: i64 orgId, 2: MessageClass messageClass)
      throws (1: NSAdminException ex),
  list<Message> getLastNMobilePushMessages(1: i64 orgId, 2: string licenseCode, 3: string cuid,
      4: list<string> communicationIds, 5: i32 count) throws (1: NSAdminException ex),
  list<Message> getMessagesById(1: list<i64> messageIds) throws (1: NSAdminException ex),
  list<Message> getMessagesByReceiver(1: i64 orgId, 2: string receiver) throws (1: NSAdminException ex),
  list<Message> getSentMessages(1: i64 orgId, 2: string messageClass, 3: i64 startSentTime,
      4: i64 endSentTime, 5: string priority, 6: i64 limit) throws (1: NSAdminException ex)
}
